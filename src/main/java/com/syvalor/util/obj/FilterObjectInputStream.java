/*
 * Restricts Java deserialization to class names approved by a pluggable FilterLogic. Each class
 * descriptor's name is checked before the class is resolved, and a rejected name aborts reading.
 */
package com.syvalor.util.obj;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 *  过滤反序列化的对象
 *
 */
public class FilterObjectInputStream extends ObjectInputStream {

    protected FilterObjectInputStream() throws IOException, SecurityException {
        super();
    }

    private FilterLogic filterLogic;

    public FilterObjectInputStream(InputStream in,FilterLogic filterLogic) throws IOException {
        super(in);
        this.filterLogic = filterLogic;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
            ClassNotFoundException {
        String className = desc.getName();

        // The check runs before super.resolveClass, so a rejected class is never loaded. Array
        // descriptors arrive as their JVM names, such as "[Ljava.lang.String;".
        if (!filterLogic.canDeserialize(className)) {
            throw new InvalidClassException("class[" + className + "] deserialize is forbidden!");
        }
        return super.resolveClass(desc);
    }

    /**
     * Receives the exact class name as written in the stream.
     */
    public static interface FilterLogic {
        /**
         * 是否可以反序列化对象
         * @param className 序列化字符串中的类名
         * @return 是否可以反序列化对象
         */
        public boolean canDeserialize(String className);
    }
}
