package io.toro.integrate.endpoint;

import java.util.Map;

/**
 * Place to store parameters.
 *
 */
public interface Context {

    /**
     * Tells if a value associated to the given key exists in the context.
     *
     * @param key not null
     * @return true if an object associated to the specified {@code key} exists, or false if otherwise
     * @throws NullPointerException if {@code key} is null
     */
    boolean containsKey(String key);

    /**
     * Gets the value associated to the given key, if such exists.
     *
     * @param key not null
     * @param <V> the value type
     * @return the object associated to the specified {@code key} or null if there's no association
     * @throws NullPointerException if {@code key} is null
     */
    <V> V get(String key);

    /**
     * Gets the value associated to the given key if exists, otherwise the given {@code defaultValue}.<br>
     * <p>
     * The default implementation of this method is equivalent to the following one:<br>
     * <code>
     * <pre>
     *      <i>Object</i> value = context.get(<i>someKey</i>);
     *      if (value == null) {
     *          value = <i>someDefaultValue</i>;
     *      }
     * </pre>
     * </code>
     * </p>
     *
     * @param key          not null
     * @param defaultValue nullable
     * @param <V>          the value type
     * @return the object associated to the specified {@code key} or {@code defaultValue} if there's no assocaition
     * @throws NullPointerException if {@code key} is null
     */
    default <V> V getOrDefault(String key, V defaultValue) {
        // A missing key and a null value look the same here; both yield defaultValue.
        Object value = get(key);
        if (value == null) {
            value = defaultValue;
        }
        // Unchecked cast: a wrong V fails with ClassCastException at the caller's assignment, not
        // here.
        @SuppressWarnings("unchecked")
        V tmp = (V) value;
        return tmp;
    }

    /**
     * Associates the specified {@code value} with the specified {@code key}.<br>
     * <p>
     * Note, the value to be put must not be null, if so it will be just ignored and the previous value if
     * any will not be replaced. If users want to remove an entry, uses {@link #remove(String)}.
     * </p>
     *
     * @param key   not null
     * @param value not null
     * @param <V>   the value type
     * @return the previous value associated to the given {@code key} or null if there was no mapping.
     * @throws NullPointerException if any argument is null
     */
    <V> V put(String key, V value);

    /**
     * Removes the value associated to the given key from this context.
     *
     * @param key not null
     * @param <V> the expected type of the value
     * @return the previous value associated to the given {@code key} or null if there was no mapping
     * @throws NullPointerException if {@code key} is null
     */
    <V> V remove(String key);

    /**
     * Tells if this context is empty.
     *
     * @return true if this context contains no mappings, or false otherwise
     */
    boolean isEmpty();

    /**
     * View of this context as an immutable map.
     *
     * @return an immutable map with this context entries
     */
    Map<String, Object> asMap();

    /**
     * Creates a context.
     *
     * @return a context instance
     */
    static Context create() {
        // Each call returns a new, separate instance.
        return new MapContext();
    }

}
