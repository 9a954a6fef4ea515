package reflect.types

import model.JavaAnnotation
import java.lang.annotation.Annotation

/** Wraps an annotation read by reflection. */
class ReflectAnnotation(private val annotation: Annotation) : JavaAnnotation
