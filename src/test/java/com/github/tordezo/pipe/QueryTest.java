package com.github.tordezo.pipe;

import static org.junit.jupiter.api.Assertions.*;

import com.github.tordezo.pipe.BsonMarshallerTest.Book;
import com.github.tordezo.pipe.BsonMarshallerTest.Books;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Query results read through the real driver from an in-memory MongoDB server on loopback. */
class QueryTest {

    private static MongoServer server;
    private static MongoClient client;
    private static MongoCollection<Document> collection;

    private final Books books = new Books();
    private final ObjectId emmaId = new ObjectId();

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        client = MongoClients.create(server.bindAndGetConnectionString());
        collection = client.getDatabase("library").getCollection("books");
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdown();
    }

    @BeforeEach
    void fill() {
        collection.drop();
        collection.insertOne(books.doc(new Book("Dune", "Herbert", 412)));
        collection.insertOne(books.doc(new Book("Ubik", "Dick", 202)));
        collection.insertOne(books.doc(BsonMarshallerTest.wrap(emmaId.toHexString(), new Book("Emma", "Austen", 474))));
    }

    private static Set<String> titles(Set<Indexed<Book>> set) {
        return set.stream().map(indexed -> indexed.data.title).collect(Collectors.toSet());
    }

    @Test
    void readsResultsAsPojos() {
        Set<Book> all = books.pojos(collection.find(), Book.class);
        assertEquals(Set.of("Dune", "Ubik", "Emma"), all.stream().map(b -> b.title).collect(Collectors.toSet()));

        Set<Book> found = books.pojos(collection.find(new Document("author", "Dick")), Book.class);
        assertEquals(1, found.size());
        assertEquals(202, found.iterator().next().pages);
    }

    @Test
    void readsResultsAsIndexed() {
        Set<Indexed<Book>> all = books.indexed(collection.find(), Book.class);
        assertEquals(Set.of("Dune", "Ubik", "Emma"), titles(all));
        assertTrue(all.stream().allMatch(indexed -> indexed.id != null && indexed.time != null));

        Set<Indexed<Book>> found = books.indexed(collection.find(books.idDoc(emmaId)), Book.class);
        assertEquals(emmaId.toHexString(), found.iterator().next().id);
        assertEquals(Set.of("Emma"), titles(found));

        assertTrue(books.indexed((FindIterable<Document>) null, Book.class).isEmpty());
    }

    @Test
    void readsResultsAsIndexedSet() {
        IndexedSet<Book> all = books.indexedSet(collection.find(), Book.class);
        assertEquals(Set.of("Dune", "Ubik", "Emma"), titles(all));
        assertTrue(books.indexedSet(null, Book.class).isEmpty());

        Set<Indexed<Book>> plain = books.indexed(collection.find(), Book.class);
        IndexedSet<Book> copy = IndexedSet.from(plain);
        assertEquals(plain, copy);
        assertNotSame(plain, copy);
    }
}
