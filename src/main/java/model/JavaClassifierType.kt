package model

/** A Java type: a class, primitive, array or wildcard type. */
interface JavaClassifierType
