package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.started
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugins
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import fleet.util.EnumSet
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

/**
 * A key stored in LOCAL only, with the given default.
 */
private fun <T : Any> key(k: String, d: T, s: kotlinx.serialization.KSerializer<T>) =
  SettingsKey(k, d, s, false, locations = EnumSet.of(SettingsLocation.LOCAL))

/**
 * The nanoTime suffix gives each call its own plugin key.
 */
private suspend fun contribute(body: ContributionScope.() -> Unit) = loadPlugins(listOf(object : Plugin {
  override val key = Plugin.Key("test.${System.nanoTime()}")
  override fun ContributionScope.load() = body()
}))

/**
 * Records every change call as a text line. Both lookups return the fixed answer; the document
 * lookup falls back to 0 when it is null.
 */
private class FakeChanger(val answer: Long?) : SettingsChanger {
  val calls = mutableListOf<String>()
  override suspend fun <T : Any> changeLocal(key: SettingsKey<T>, newValue: T) { calls += "local ${key.key}=$newValue" }
  override suspend fun <T : Any> changeProject(targetSubtreeRoot: FileAddress, key: SettingsKey<T>, newValue: T) { calls += "project $targetSubtreeRoot ${key.key}=$newValue" }
  override suspend fun <T : Any> changeHost(hostId: HostId, key: SettingsKey<T>, newValue: T) { calls += "host $hostId ${key.key}=$newValue" }
  override suspend fun <T : Any> changeInLocation(location: SettingsFileLocation, key: SettingsKey<T>, newValue: T) { calls += "in $location ${key.key}=$newValue" }
  override suspend fun <T : Any> findOrInitializeInLocation(location: SettingsFileLocation, settingsKey: SettingsKey<T>, defaultValue: T): Long? = answer
  override suspend fun <T : Any> findOrInitializeInDocument(documentEntity: DocumentEntity, settingsKey: SettingsKey<T>, defaultValue: T): Long = answer ?: 0
}

class SettingsKeyTest {
  @Serializable private object KindA : ConfigSchemaKind
  private object KindB : ConfigSchemaKind

  @Test
  fun `defaults contributions override the key's default and merge, a value of another type counts as absent`() = started {
    val k = key("k", 1, Int.serializer())
    val j = key("j", listOf("x"), ListSerializer(String.serializer()))
    assertEquals(1, k.defaultValue)
    // Contributed defaults replace the key's declared default.
    change { settingDefaults(mapOf("k" to 5, "j" to listOf("y"))) }
    assertEquals(5, k.defaultValue)
    // A later map without "j" leaves j's earlier contributed default in place, so contributions
    // merge.
    change { settingDefaults(mapOf("k" to 6)) }
    assertEquals(6 to listOf("y"), k.defaultValue to j.defaultValue)
    // Values of the wrong type ("6" for Int, a list of Int for a list of String) make both keys
    // fall back to their declared defaults, not to earlier contributions.
    change { settingDefaults(mapOf("k" to "6", "j" to listOf(1))) }
    assertEquals(1 to listOf("x"), k.defaultValue to j.defaultValue)
  }

  @Test
  fun `every registered changer gets the change, findOrInitialize gives the first answer`() = started {
    val k = key("k", 1, Int.serializer())
    val at = FileAddress(HostId("h"), ProtocolPath.of("/p", Os.LINUX))
    // With no changer registered, a change is dropped without error and the lookup gives null.
    k.changeLocal(2)
    assertNull(k.findOrInitializeInLocation(SettingsFileLocation.Local))
    // Starts now and stays suspended until a changer is contributed.
    val waiting = async(start = CoroutineStart.UNDISPATCHED) { waitForSettingsChanger() }
    assertFalse(waiting.isCompleted)
    val (a, b) = FakeChanger(null) to FakeChanger(7)
    contribute { settingsChanger(a); settingsChanger(b) }
    waiting.await()
    k.changeLocal(2)
    k.changeProject(at, 3)
    k.changeHost(HostId("h"), 4)
    k.changeInLocation(SettingsFileLocation.Local, 5)
    val expected = listOf("local k=2", "project $at k=3", "host h k=4", "in Local k=5")
    // Every registered changer receives every call, in call order.
    assertEquals(expected to expected, a.calls to b.calls)
    // a is registered first but answers null; 7 comes from b, so a null answer is passed over.
    assertEquals(7L, k.findOrInitializeInLocation(SettingsFileLocation.Local))
  }

  @Test
  fun `ConfigSchemaImpl equals any ConfigSchema of the same kind`() {
    val other = object : ConfigSchema {
      override fun type() = KindA::class.java
      override fun annotationType() = ConfigSchema::class.java
    }
    val a = SettingsKey("k", 1, Int.serializer(), false, locations = EnumSet.of(SettingsLocation.LOCAL), configSchemaKind = KindA).configSchemaAnnotation
    // Equality compares only the schema kind, so a hand-made ConfigSchema reporting KindA is
    // equal.
    assertEquals<Any?>(a, other)
    assertNotEquals<Any?>(a, ConfigSchemaImpl(KindB::class))
    // Follows the Annotation hashCode rule: 127 times the member name's hash, xor the value's
    // hash.
    assertEquals(127 * "type".hashCode() xor KindA::class.java.hashCode(), a.hashCode())
    // Without configSchemaKind, a default that is itself a ConfigSchemaKind yields the same
    // annotation.
    assertEquals<Any?>(a, SettingsKey("k", KindA, KindA.serializer(), false, locations = EnumSet.of(SettingsLocation.LOCAL)).configSchemaAnnotation)
  }
}
