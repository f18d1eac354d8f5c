/*
 * Gives tree-listener subclasses a default class loader: the loader that loaded the concrete
 * listener class.
 */
package cn.talreren.resource.listener;

public abstract class AbstractTreeResourceChangeListener<T> implements TreeResourceChangeListener<T> {

    @Override
    public ClassLoader getListenerClassLoader() {
        return this.getClass().getClassLoader();
    }


}
