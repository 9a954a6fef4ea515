package classid

import app.text.FqName
import app.text.Name

/**
 * Names a class by its package and its own name; a top-level name sits in the root package "".
 */
data class ClassId(val packageFqName: FqName, val className: Name)
