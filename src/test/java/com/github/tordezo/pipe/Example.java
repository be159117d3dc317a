package com.github.tordezo.pipe;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;

/**
 * A short round trip: POJOs stored, found, updated and read back through a BsonMarshaller, against an
 * in-memory MongoDB server that stands in for a real one.
 */
public class Example {

    static class Book {
        String title;
        int pages;

        Book(String title, int pages) {
            this.title = title;
            this.pages = pages;
        }
    }

    static class Books implements BsonMarshaller {
    }

    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        try (MongoClient client = MongoClients.create(server.bindAndGetConnectionString())) {
            MongoCollection<Document> collection = client.getDatabase("library").getCollection("books");
            Books books = new Books();

            for (Book book : new Book[] {new Book("Dune", 412), new Book("Emma", 474)}) {
                collection.insertOne(books.doc(book));
                System.out.println("inserted " + books.dataString(book));
            }

            IndexedSet<Book> found = books.indexedSet(collection.find(), Book.class);
            String id = null;
            for (Indexed<Book> indexed : found) {
                System.out.println("found " + indexed.id + " made " + indexed.time + ": " + indexed.data.title);
                if (indexed.data.title.equals("Dune")) id = indexed.id;
            }

            collection.updateOne(books.idDoc(id), books.setDoc(new Book("Dune Messiah", 256)));
            System.out.println("updated " + id);

            Indexed<Book> read = books.indexed(collection.find(books.idDoc(id)).first(), Book.class);
            System.out.println("read back " + read.id + ": " + books.dataString(read.data));
        } finally {
            server.shutdown();
        }
    }
}
