// Stand-in for the platform's application cache: values shared by key across the pages of an application.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
