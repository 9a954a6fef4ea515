package model

/** A member (class, method, field) of a Java package or class. */
interface JavaMember
