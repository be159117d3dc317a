package com.github.tordezo.pipe;

/**
 * Wraps a POJO with the id of the document it is stored in and the time that id was made.
 *
 * @param <T> Class type of the wrapped POJO
 */
public class Indexed<T> {
    /**
     * The document id in ObjectId hex form, or null.
     */
    public String id;

    /**
     * The time taken from the id, as an ISO local date-time, or null.
     */
    public String time;

    /**
     * The wrapped POJO.
     */
    public T data;
}
