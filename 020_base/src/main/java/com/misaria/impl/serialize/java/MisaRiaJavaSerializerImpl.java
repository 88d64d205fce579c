/*
 * Serializes and deserializes objects with Java object streams behind one shared instance. Every
 * failure, checked or not, is wrapped in MisaRiaSerializeException, and the extra params arguments
 * are not used.
 */
package com.misaria.impl.serialize.java;

import com.misaria.impl.serialize.java.base.MisaRiaBaseJavaAbstractSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializes with plain Java serialization.
 */
public class MisaRiaJavaSerializerImpl extends MisaRiaBaseJavaAbstractSerializer {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final MisaRiaJavaSerializerImpl instance = new MisaRiaJavaSerializerImpl();

    private MisaRiaJavaSerializerImpl() {
    }

    public static MisaRiaJavaSerializerImpl getInstance() {
        return instance;
    }

    @Override
    public byte[] serialize(Object obj, Object... params) throws MisaRiaSerializeException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The object stream is closed before toByteArray() so its buffered data has been
            // flushed into the byte stream.
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
                objectOutputStream.writeObject(obj);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            throw new MisaRiaSerializeException("an error occurred during serialize object caused by:", th);
        }
    }

    @Override
    public <T> T deserialize(byte[] bytes, Object... params) throws MisaRiaSerializeException {
        // Null bytes make the ByteArrayInputStream constructor throw, and that is wrapped below
        // like any other failure.
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The cast is unchecked: a mismatched T fails with ClassCastException at the caller's
            // assignment, not inside this try.
            return (T) objectInputStream.readObject();
        } catch (Throwable th) {
            throw new MisaRiaSerializeException("an error occurred during deserialize object caused by:", th);
        }
    }

    @Override
    public String getSerializerName() {
        // getClass() gives the runtime class name, so this returns MisaRiaJavaSerializerImpl's
        // name.
        return this.getClass().getName();
    }
}
