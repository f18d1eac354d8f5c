package cn.talreren.resource;

/**
 * 资源
 *
 * @param <T>
 */
public interface Resource<T>
{

    /**
     * Get the content of the Resource.
     *
     * @return Object of Resource
     */
    public T get();

    /**
     * Setting content for the Resource.
     *
     * @param content Value of the object.
     */
    public void set(T content);

    /**
     * Get name of the Resource.
     *
     * @return name of one resource
     */
    public String getName();

    /**
     * Get the Url corresponds to the Resource.
     *
     * @return Url of one Resource
     */
    public ResourceURL getResourceUrl();
}
