package com.github.tordezo.pipe;

import com.google.gson.Gson;
import com.mongodb.client.FindIterable;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * For Mongo db designs using the Document class. This interface leverages Gson to provide methods to convert between
 * Java POJOs and Mongo Document, including {@link Indexed} as well. {@link ObjectId} instances are used as the id
 * representation but string ids are supported.
 */
public interface BsonMarshaller extends Marshaller<Document> {
    /**
     * Shared default Gson instance used for all conversions.
     */
    Gson gson = new Gson();

    default String dataType() {
        return "bson";
    }

    default Class<Document> dataClass() {
        return Document.class;
    }

    default String defaultMediaType() {
        return "application/bson";
    }

    default <P> String dataString(P pojo) {
        return gson.toJson(pojo);
    }

    default <P> String pdataString(P pojo) {
        return dataString(pojo);
    }

    /**
     * Converts the given document into an object of the given type.
     *
     * @param data data to convert
     * @param type type to convert into
     * @return Converted POJO
     */
    @Override
    default <T> T pojo(Document data, Type type) {
        if (data == null || type == null) return null;
        // The document is written as extended JSON, so ObjectId and date values appear as objects
        // like {"$oid": ...}. Target fields for such values must accept that shape.
        return gson.fromJson(data.toJson(), type);
    }

    @Override
    default <T> T pojo(Document data, Class<T> type) {
        if (data == null || type == null) return null;
        return gson.fromJson(data.toJson(), type);
    }

    default <T> T pojo(InputStream is, Type type) {
        if (is == null || type == null) return null;
        // The whole stream is read into a string before parsing. Malformed JSON makes
        // Document.parse throw.
        return pojo(Document.parse(string(is)), type);
    }

    default <T> T pojo(InputStream is, Class<T> type) {
        if (is == null || type == null) return null;
        return pojo(Document.parse(string(is)), type);
    }

    @Override
    default <P> Document data(P pojo) {
        if (pojo == null) return null;
        // The POJO goes through JSON text. Default Gson leaves out null fields, so they are absent
        // from the Document rather than stored as null.
        return Document.parse(gson.toJson(pojo));
    }

    @Override
    default <P> Document pdata(P pojo) {
        return data(pojo);
    }

    /**
     * Just another convenience method so you can use code that better suits what an actual document is being used for.
     * Exactly the same as '{@link #data(Object)}', but treats the POJO as a Document type instead.
     *
     * @param pojo An object to be converted
     * @param <T>  Class type
     * @return a converted Document
     */
    default <T> Document doc(T pojo) {
        return data(pojo);
    }

    /**
     * Creates an {@link Indexed} document from the given Indexed wrapper. This method will actually
     * return an additional field beyond '{@link #doc(Object)}' by adding the _id field of the Indexed instance.
     *
     * @param indexed An {@link Indexed} wrapper object.
     * @param <T>     Class type
     * @return The resulting Document
     */
    default <T> Document doc(Indexed<T> indexed) {
        // A null data returns null even when the id is set.
        if (indexed == null || indexed.data == null) return null;
        Document doc = data(indexed.data);
        // Document.append replaces any _id the serialized data already had. An id string that is
        // null or not valid hex gives a null _id value, not a missing field.
        doc.append("_id", id(indexed.id));
        return doc;
    }

    /**
     * Build a document containing only the given ObjectId. Works just like '{@link #idDoc(ObjectId)}'
     *
     * @param id Id field to put into the Document
     * @return Constructed document
     */
    default Document doc(ObjectId id) {
        if (id == null) return null;
        Document doc = new Document();
        doc.put("_id", id);
        return doc;
    }

    /**
     * Returns the _id field of the given Document in ObjectId format.
     * Based on what the generated '{@link #doc(Indexed)}' method creates.
     *
     * @param doc The document from which to extract the Id
     * @return The object Id
     */
    default ObjectId id(Document doc) {
        if (doc == null) return null;
        // The stored _id must be an ObjectId or absent. A string _id makes this cast throw
        // ClassCastException, and a missing one gives null.
        return (ObjectId) doc.get("_id");
    }

    /**
     * Get the id in ObjectId format from a given string. Returns a null object id on failure.
     *
     * @param id The Id string
     * @return Constructed ObjectId
     */
    default ObjectId id(String id) {
        if (id == null) return null;
        try {
            // A string that is not valid ObjectId hex gives null instead of an exception, so
            // callers such as idDoc(String) return null.
            return new ObjectId(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Creates a document containing only the _id field.
     *
     * @param id The _id field in string form
     * @return A simple ID document
     */
    default Document idDoc(String id) {
        return doc(id(id));
    }

    /**
     * Creates a document containing only the _id field.
     *
     * @param id The _id field in ObjectId form
     * @return A simple ID document
     */
    default Document idDoc(ObjectId id) {
        return doc(id);
    }

    /**
     * Creates a document containing only the _id field from the given document.
     * This can be used to re-create a document containing only the _id field from
     * an already existing document.
     *
     * @param doc An existing document
     * @return A simple ID document
     */
    default Document idDoc(Document doc) {
        return doc(id(doc));
    }

    /**
     * Extract and convert the _id field into string form.
     *
     * @return The _id for the given doc in string form.
     */
    default String idString(Document doc) {
        // The doc must hold an _id. Otherwise id(doc) is null and this throws
        // NullPointerException.
        return id(doc).toString();
    }

    /**
     * Convert the given ObjectId into string form.
     *
     * @param id the ObjectId
     * @return The id in string form.
     */
    default String idString(ObjectId id) {
        // A null id throws NullPointerException here.
        return id.toString();
    }

    /**
     * Convert each Document of the given FindIterable to a POJO.
     *
     * @param docs FindIterable document set where each document is to be converted
     * @param type Class to which to convert
     * @return Set of converted objects
     */
    default <T> Set<T> pojos(FindIterable<Document> docs, Class<T> type) {
        Set<T> result = new HashSet<>();
        // Unlike indexed(FindIterable, Class), a null docs throws here. The HashSet keeps
        // duplicate POJOs apart only if T does not override equals.
        docs.forEach(doc -> result.add(pojo(doc, type)));
        return result;
    }

    /**
     * Retrieves a $set operation document for a given POJO.
     *
     * @param pojo Class type to enclose and convert into a $set
     * @param <T>  Class type that is to be enclosed in a $set doc.
     * @return final $set document
     */
    default <T> Document setDoc(T pojo) {
        if (pojo == null) return null;
        // Because null fields are left out of the document, this $set only overwrites the POJO's
        // non-null fields and leaves the rest of the stored document as it is.
        return new Document("$set", data(pojo));
    }

    default <T> Document setDoc(Indexed<T> indexed) {
        if (indexed == null || indexed.data == null) return null;
        // Only the data is wrapped. The Indexed id is kept out, so this $set never writes _id.
        return new Document("$set", data(indexed.data));
    }

    /**
     * Converts a bson wrapped POJO into an Indexed POJO.
     *
     * @param doc  wrapped Document
     * @param type the class type of the concrete POJO (note cannot be Indexed.class)
     * @return a careful constructed Indexed POJO or null
     */
    default <T> Indexed<T> indexed(Document doc, Class<T> type) {
        if (doc == null || type == null) return null;
        // The doc supplies both the _id and the data.
        return indexed(id(doc), doc, type);
    }

    /**
     * Converts a bson wrapped POJO into an Indexed POJO, taking the id from the indexer document
     * and the data from the given document.
     *
     * @param indexer document wrapped metadata
     * @param doc     document for the object as it is at that time
     * @param type    the class type of the concrete POJO (note cannot be Indexed.class)
     * @return a careful constructed Indexed POJO or null
     */
    default <T> Indexed<T> indexed(Document indexer, Document doc, Class<T> type) {
        if (indexer == null || doc == null || type == null) return null;
        return indexed(id(indexer), doc, type);
    }

    /**
     * Wraps the given POJO into an Indexed POJO using the id of the indexer document.
     *
     * @param indexer document wrapped metadata
     * @param pojo    the object as it is at that time
     * @param type    class type
     * @return an indexed POJO or null
     */
    default <T> Indexed<T> indexed(Document indexer, T pojo, Class<T> type) {
        if (indexer == null || pojo == null) return null;
        return indexed(id(indexer), pojo);
    }

    /**
     * Create a set of Indexed objects from a FindIterable.
     *
     * @param docs FindIterable Document set where each document is to be converted
     * @param type Class to which to convert
     * @return a set, empty if docs is null
     */
    default <T> Set<Indexed<T>> indexed(FindIterable<Document> docs, Class<T> type) {
        Set<Indexed<T>> result = new HashSet<>();
        if (docs == null) return result;
        docs.forEach(doc -> result.add(indexed(doc, type)));
        return result;
    }

    /**
     * Constructs an Indexed POJO from a string ID and a document converted to the given class type.
     *
     * @param id   the collected id
     * @param doc  the raw document
     * @param type the class type
     * @return an indexed wrapper
     */
    default <T> Indexed<T> indexed(String id, Document doc, Class<T> type) {
        // An invalid id string gives a wrapper with null id and null time.
        return indexed(id(id), doc, type);
    }

    /**
     * Construct an Indexed POJO with the given ObjectId and the class type. See
     * {@link #indexed(Document, Class)} for use case.
     *
     * @param id   the document id
     * @param doc  the generic document
     * @param type the class
     * @return an indexed wrapper
     */
    default <T> Indexed<T> indexed(ObjectId id, Document doc, Class<T> type) {
        // A null doc still returns a wrapper, holding the id and null data.
        return indexed(id, pojo(doc, type));
    }

    /**
     * Constructs an Indexed POJO from a string ID and concrete POJO.
     *
     * @param id   the collected id
     * @param pojo the raw POJO
     * @return an indexed wrapper
     */
    default <T> Indexed<T> indexed(String id, T pojo) {
        return indexed(id(id), pojo);
    }

    /**
     * Construct an Indexed POJO with the given ObjectId and POJO. The time is taken from the ObjectId.
     * See {@link #indexed(Document, Class)} for use case.
     *
     * @param id   the document id
     * @param pojo the POJO
     * @return an indexed wrapper
     */
    default <T> Indexed<T> indexed(ObjectId id, T pojo) {
        // With a null id, both id and time stay null, but data is still set.
        Indexed<T> indexed = new Indexed<>();
        if (id != null) indexed.id = id.toString();
        // The time comes from the timestamp inside the ObjectId, which has whole-second
        // resolution, so the string never has a fraction. The result has no offset and is in the
        // server's default zone.
        if (id != null)
            indexed.time = LocalDateTime.ofInstant(Instant.ofEpochMilli(id.getDate().getTime()),
                    ZoneId.systemDefault()).format(DateTimeFormatter.ISO_DATE_TIME);
        indexed.data = pojo;
        return indexed;
    }

    /**
     * Create an IndexedSet object from a FindIterable.
     *
     * @param docs FindIterable Document set where each document is to be converted
     * @param type Class to which to convert
     * @return a set, empty if docs is null
     */
    default <T> IndexedSet<T> indexedSet(FindIterable<Document> docs, Class<T> type) {
        IndexedSet<T> result = new IndexedSet<>();
        if (docs == null) return result;
        docs.forEach(doc -> result.add(indexed(doc, type)));
        return result;
    }
}
