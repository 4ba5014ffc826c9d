package fleet.common.backend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.*
import fleet.common.started
import fleet.kernel.change
import kotlin.test.Test
import kotlin.test.assertEquals

class ExternalLibrariesTest {
  private fun addr(vararg p: String) = FileAddress(HostId("h"), ProtocolPath(p.asList()))

  private fun ChangeScope.root(lib: ExternalLibraryEntity, a: FileAddress) = new(ExternalLibraryRootEntity) {
    it[ExternalLibraryRootEntity.LibraryAttr] = lib
    it[ExternalLibraryRootEntity.FileAddressAttr] = a
  }

  @Test
  fun `library roots are found at the path, else at the path without its trailing bang`() = started {
    val (jar, jar2, bang) = change {
      val lib = new(ExternalLibraryEntity)
      // Two roots share one address, and both are found.
      listOf(root(lib, addr("x", "lib.jar")), root(lib, addr("x", "lib.jar")), root(lib, addr("x", "b.jar!")))
    }
    assertEquals(setOf(jar, jar2), lookupLibraryRoots(addr("x", "lib.jar")).toSet())
    // With no root at "lib.jar!", the bang is dropped and "lib.jar" matches.
    assertEquals(setOf(jar, jar2), lookupLibraryRoots(addr("x", "lib.jar!")).toSet())
    // A root whose name really ends in a bang is matched exactly.
    assertEquals(setOf(bang), lookupLibraryRoots(addr("x", "b.jar!")).toSet())
    assertEquals(emptySet(), lookupLibraryRoots(addr("x", "c.jar!")).toSet())
    // A path inside the jar does not match the jar's root.
    assertEquals(emptySet(), lookupLibraryRoots(addr("x", "lib.jar", "a")).toSet())
    assertEquals(emptySet(), lookupLibraryRoots(addr()).toSet())
  }
}
