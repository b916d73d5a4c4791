package com.xiaomi.miliao.zookeeper;

public class ZKSerializer {
    public interface SerializerProvider {

        <T> Serializer<T> find(Class<T> clazz);
    }

    public interface Serializer<T> {

        /**
         * Deserialize the bytes array to an object.
         *
         * @param bytes The bytes array.
         */
        T deserialize(final byte[] bytes);

        /**
         * Serialize the data to bytes array.
         *
         * @param data The data
         */
        byte[] serialize(T data);
    }
}
