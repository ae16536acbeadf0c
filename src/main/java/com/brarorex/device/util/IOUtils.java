/*
 * Static file and stream helpers for Java serialization to and from files, Gson JSON reading and
 * writing, and reading a stream into bytes or a string. The file writers flush and sync the
 * descriptor, so the data is on disk when they return. Readers and writers close their streams in
 * finally blocks through closeQuietly.
 */
package com.brarorex.device.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Null is ignored and an IOException from close is swallowed; runtime exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (IOException ex) {
            // Ignore exception because we're closing quietly.
        }
    }

    public static void serializeObjectToFile(File file, Serializable object) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.flush();
            fos.flush();
            // sync forces the written bytes to the storage device before the streams are closed.
            fos.getFD().sync();
        } finally {
            // The object stream is closed first and closes the file stream it wraps, so the second
            // call finds it already closed.
            IOUtils.closeQuietly(oos);
            IOUtils.closeQuietly(fos);
        }
    }

    public static <T> T deserializeObjectFromFile(File file) throws IOException, ClassNotFoundException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            // The cast is unchecked, so a wrong target type fails with ClassCastException at the
            // caller's assignment, not here.
            return (T) ois.readObject();
        } finally {
            IOUtils.closeQuietly(ois);
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Converts the supplied input stream into a byte array.
     *
     * @param inputStream the stream to convert.
     * @return the bytes in the stream.
     */
    public static byte[] convertInputStreamToByteArray(final InputStream inputStream) throws IOException {
        // Reads one byte at a time until read returns -1, and leaves the stream open for the
        // caller to close.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int b = inputStream.read();
        while (b != -1) {
            byteArrayOutputStream.write(b);
            b = inputStream.read();
        }
        return (byteArrayOutputStream.toByteArray());
    }

    public static <T> T readFromJsonFile(final File file, final Class<T> responseClass) throws IOException {
        // This stream is closed by readFromFile through its reader.
        final InputStream is = new FileInputStream(file);
        final String json = readFromFile(is);
        final Gson gson = new Gson();
        return gson.fromJson(json, responseClass);
    }

    public static String readFromFile(final InputStream inputStream) throws IOException {
        BufferedReader bufReader = null;
        try {
            // Without a charset argument, InputStreamReader decodes with the platform default
            // charset.
            bufReader = new BufferedReader(new InputStreamReader(inputStream));

            final StringBuilder builder  = new StringBuilder();
            String line;
            while ( (line = bufReader.readLine()) != null) {
                // readLine drops line terminators, so lines "a" and "b" join as "ab"; an empty
                // stream yields an empty string.
                builder.append(line);
            }

            return builder.toString();
        } finally {
            IOUtils.closeQuietly(bufReader);
        }
    }

    public static void writeToJsonFile(final File file, final Object data, final Class type) throws IOException {
        // Maps whose keys are not strings or primitives are written as arrays of key-value pairs
        // instead of keys converted by toString.
        final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        final String dataStr = gson.toJson(data, type);
        writeToFile(dataStr, file);
    }

    public static void writeToFile(final String dataStr, final File file) throws IOException {
        // Opening without append truncates any existing file.
        final FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter bufWriter = null;
        try {
            bufWriter = new BufferedWriter(new OutputStreamWriter(fos));

            bufWriter.write(dataStr);

            bufWriter.flush();
            fos.flush();
            fos.getFD().sync();
        } finally {
            // Closing the writer also closes the wrapped file stream.
            IOUtils.closeQuietly(bufWriter);
        }
    }
}
