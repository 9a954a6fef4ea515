package model

/** An annotation found on a Java element. */
interface JavaAnnotation
