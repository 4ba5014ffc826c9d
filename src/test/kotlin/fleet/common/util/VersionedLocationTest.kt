package fleet.common.util

import andel.operation.Operation
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.common.document.DocumentFileEntity
import fleet.common.document.docAddress
import fleet.common.document.documentFileId
import fleet.common.document.mutate
import fleet.common.document.newTestDocument
import fleet.common.started
import fleet.kernel.change
import fleet.util.openmap.BoundedOpenMap
import kotlin.test.*

class VersionedLocationTest {
  @Test
  fun `a captured location follows the edits of its document`() = started {
    val (doc, file) = change { newTestDocument("hello world", docAddress("a.txt")) }
    val id = file.documentFileId()
    // Offset 6 is the start of "world". The location is captured against the log as it is now.
    val loc = VersionedLocation(LocationInFile(docAddress("a.txt"), 6, id), doc.editLogEntity.editLog)
    val free = LocationInFile(docAddress("c.txt"), 6)
    val other = object : Location { override val document = id }
    change {
      // "hello" (5 chars) becomes "hi" (2), so offset 6 moves to 3. The file is renamed to b.txt,
      // and realize must report both.
      doc.mutate(this, BoundedOpenMap.empty()) { edit(Operation.replace(text, 0, 5, "hi")) }
      file[DocumentFileEntity.fileAddressAttr] = docAddress("b.txt")
    }
    assertEquals(LocationInFile(docAddress("b.txt"), 3, id), loc.realize())
    // A Location that is not a LocationInFile fails with a cast.
    assertFailsWith<ClassCastException> { VersionedLocation(other, doc.editLogEntity.editLog).realize() }
    // A location with no document id is returned as the same object, unchanged.
    assertSame(free, VersionedLocation(free, doc.editLogEntity.editLog).realize())
  }
}
