package rs.core.event;

/**
 * An observable value. Setting a value dispatches it to the listeners, even one equal to the current
 * value (callers set a value again to have it shown again); {@link #observe} also hands the current
 * value to the new listener.
 */
public class BooleanProperty<T> extends EventDispatcher<T> {
    private T value;
    private String name;

    public BooleanProperty(T value) {
        super(false);
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        dispatch(value);
    }

    /** Names the property for the logs. */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        setValue(value);
    }

    /** Hands the current value to the listeners again, even when it is equal to the last one. */
    public void invalidate() {
        dispatch(value);
    }

    /** A flag property is on (the ad state: an ad shows, the spawners wait). */
    public boolean isOn() {
        return Boolean.TRUE.equals(value);
    }

    /** The same as {@link #isOn()}, by the name StorksPart reads the ad state by. */
    public boolean isFree() {
        return isOn();
    }

    /** Done with: its listeners go and none is taken any more. */
    public void release() {
        dispose();
    }

    public void onChange(ChangeListener<? super T> listener) {
        add(listener);
    }

    @Override
    public void observe(ChangeListener<? super T> listener) {
        add(listener);
        listener.onEvent(value);
    }
}
