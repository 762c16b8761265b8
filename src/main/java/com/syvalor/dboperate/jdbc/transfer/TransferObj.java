package com.syvalor.dboperate.jdbc.transfer;

import com.syvalor.util.obj.FilterObjectInputStream;
import com.syvalor.util.stream.ByteArrAccessOutStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * 网络传输对象的基类:以java对象序列化的形式写出和读入传输对象
 */
public abstract class TransferObj {

    /**
     * 将对象序列化写到输出流
     */
    public static void serializeObject(OutputStream os, Object obj) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(obj);
            oos.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将对象序列化到字节数组输出流
     */
    public static ByteArrAccessOutStream serializeObject(Object obj) {
        ByteArrAccessOutStream baos = new ByteArrAccessOutStream();
        serializeObject(baos, obj);
        return baos;
    }

    /**
     * 由序列化字节构造对象。字节来自网络，只读JDK和本项目的类
     */
    public static Object buildObject(byte[] bytes) {
        try {
            ObjectInputStream ois = new FilterObjectInputStream(new ByteArrayInputStream(bytes), TransferObj::isTransferClass);
            return ois.readObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Pattern ARRAY_PREFIX = Pattern.compile("^\\[+L?");

    /**
     * An array is checked by its element class: "[B" and "[Ljava.lang.String;" both pass.
     */
    private static boolean isTransferClass(String className) {
        String name = ARRAY_PREFIX.matcher(className).replaceFirst("");
        return name.length() == 1 || name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("sun.util.calendar.") || name.startsWith("com.sun.rowset.")
                || name.startsWith("com.syvalor.");
    }
}
