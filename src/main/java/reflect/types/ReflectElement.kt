package reflect.types

/** Base of the elements built from Java reflection. */
abstract class ReflectElement
