package com.github.tordezo.pipe;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonParseException;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

class BsonMarshallerTest {

    /** A caller's marshaller, as the library is meant to be used. */
    static class Books implements BsonMarshaller {
    }

    static class Book {
        String title;
        String author;
        int pages;

        Book(String title, String author, int pages) {
            this.title = title;
            this.author = author;
            this.pages = pages;
        }
    }

    private final Books books = new Books();
    private final Book dune = new Book("Dune", null, 412);

    static Indexed<Book> wrap(String id, Book data) {
        Indexed<Book> indexed = new Indexed<>();
        indexed.id = id;
        indexed.data = data;
        return indexed;
    }

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void namesTheBsonFormat() {
        assertEquals("bson", books.dataType());
        assertEquals(Document.class, books.dataClass());
        assertEquals("application/bson", books.defaultMediaType());
    }

    @Test
    void writesPojoAsJsonText() {
        assertEquals("{\"title\":\"Dune\",\"pages\":412}", books.dataString(dune));
        assertEquals(books.dataString(dune), books.pdataString(dune));
    }

    @Test
    void convertsPojoToDocumentWithoutNullFields() {
        Document expected = new Document("title", "Dune").append("pages", 412);
        assertEquals(expected, books.data(dune));
        assertEquals(expected, books.pdata(dune));
        assertEquals(expected, books.doc(dune));
    }

    @Test
    void convertsDocumentToPojoByClassAndByType() {
        Book book = books.pojo(new Document("_id", new ObjectId()).append("title", "Emma").append("pages", 474),
                Book.class);
        assertEquals("Emma", book.title);
        assertEquals(474, book.pages);
        assertNull(book.author);

        Type type = new TypeToken<Map<String, List<String>>>() { }.getType();
        Map<String, List<String>> tags = books.pojo(new Document("tags", List.of("novel", "classic")), type);
        assertEquals(List.of("novel", "classic"), tags.get("tags"));
    }

    @Test
    void readsPojoFromStream() {
        String json = "{\"title\": \"Cien años de soledad\", \"author\": \"García Márquez\"}";
        Book book = books.pojo(stream(json), Book.class);
        assertEquals("Cien años de soledad", book.title);
        assertEquals("García Márquez", book.author);

        Map<String, String> map = books.pojo(stream(json), new TypeToken<Map<String, String>>() { }.getType());
        assertEquals("García Márquez", map.get("author"));
    }

    @Test
    void writesIndexedWithItsId() {
        ObjectId id = new ObjectId();
        Document doc = books.doc(wrap(id.toHexString(), dune));
        assertEquals("Dune", doc.get("title"));
        assertEquals(412, doc.get("pages"));
        assertEquals(id, doc.get("_id"));
    }

    @Test
    void buildsIdOnlyDocuments() {
        ObjectId id = new ObjectId();
        Document expected = new Document("_id", id);
        assertEquals(expected, books.doc(id));
        assertEquals(expected, books.idDoc(id.toHexString()));
        assertEquals(expected, books.idDoc(id));
        assertEquals(expected, books.idDoc(new Document("_id", id).append("title", "Dune")));
    }

    @Test
    void readsAndConvertsIds() {
        ObjectId id = new ObjectId();
        Document doc = new Document("_id", id);
        assertEquals(id, books.id(doc));
        assertEquals(id, books.id(id.toHexString()));
        assertEquals(id.toHexString(), books.idString(doc));
        assertEquals(id.toHexString(), books.idString(id));
    }

    @Test
    void buildsSetUpdates() {
        assertEquals(new Document("$set", new Document("title", "Dune").append("pages", 412)), books.setDoc(dune));

        Document set = books.setDoc(wrap(new ObjectId().toHexString(), dune));
        assertEquals(new Document("title", "Dune").append("pages", 412), set.get("$set"));
    }

    @Test
    void wrapsDocumentsAsIndexed() {
        Instant made = Instant.parse("2024-03-01T10:15:30Z");
        ObjectId id = new ObjectId(Date.from(made));
        Document doc = new Document("_id", id).append("title", "Emma").append("pages", 474);
        String time = made.atZone(ZoneId.systemDefault()).toLocalDateTime().toString();

        Indexed<Book> indexed = books.indexed(doc, Book.class);
        assertEquals(id.toHexString(), indexed.id);
        assertEquals(time, indexed.time);
        assertEquals("Emma", indexed.data.title);
        assertEquals(474, indexed.data.pages);

        Indexed<Book> other = books.indexed(new Document("_id", id), new Document("title", "Persuasion"), Book.class);
        assertEquals(id.toHexString(), other.id);
        assertEquals("Persuasion", other.data.title);

        Indexed<Book> pojo = books.indexed(id.toHexString(), dune);
        assertEquals(time, pojo.time);
        assertSame(dune, pojo.data);
    }

    @Test
    void nullArgumentsGiveNull() {
        assertNull(books.data(null));
        assertNull(books.setDoc((Object) null));
        assertNull(books.pojo((Document) null, Book.class));
        assertNull(books.pojo((InputStream) null, Book.class));
        assertNull(books.doc((ObjectId) null));
        assertNull(books.id((Document) null));
        assertNull(books.indexed((Document) null, Book.class));
        assertNull(books.indexed(new Document(), (Book) null, Book.class));
        // A wrapper without data gives null, even with an id.
        assertNull(books.doc(wrap(new ObjectId().toHexString(), null)));
        assertNull(books.setDoc(wrap(new ObjectId().toHexString(), null)));
    }

    @Test
    void invalidIdStringsGiveNullIds() {
        assertNull(books.id("not-hex"));
        assertNull(books.idDoc("not-hex"));

        Document doc = books.doc(wrap("not-hex", dune));
        assertTrue(doc.containsKey("_id"));
        assertNull(doc.get("_id"));

        Indexed<Book> indexed = books.indexed("not-hex", dune);
        assertNull(indexed.id);
        assertNull(indexed.time);
        assertSame(dune, indexed.data);
    }

    @Test
    void badInputThrows() {
        assertThrows(ClassCastException.class, () -> books.id(new Document("_id", "abc")));
        assertThrows(NullPointerException.class, () -> books.idString(new Document()));
        assertThrows(JsonParseException.class, () -> books.pojo(stream("{\"title\": "), Book.class));
    }
}
