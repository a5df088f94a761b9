package core

/** A read/write value; subclasses may wrap a property of another object. */
open class MutableValue<T>(initial: T) {
    /**
     * Open so that a subclass can read and write another object's property instead of this field.
     */
    open var value: T = initial
}
