// Stand-in for the outside library com.jetbrains.rhizomedb.impl: only the members this module calls.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}
