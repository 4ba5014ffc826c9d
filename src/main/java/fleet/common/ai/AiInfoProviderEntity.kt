package fleet.common.ai

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/**
 * Entity holding transient providers of the AI login and JetBrains licence state.
 */
internal class AiInfoProviderEntity(override val eid: Int) : Entity {
  var isLoggedIn: () -> Boolean by LoggedInAttr

  var isJetbrainsLicense: () -> Boolean by JetbrainsLicenceAttr

  companion object : EntityType<AiInfoProviderEntity>(AiInfoProviderEntity::class, ::AiInfoProviderEntity) {
    /**
     * Transient attributes hold the provider lambdas rather than their results, so readers call
     * them to get the current state.
     */
    val LoggedInAttr = requiredTransient<() -> Boolean>("isLoggedIn")

    val JetbrainsLicenceAttr = requiredTransient<() -> Boolean>("isJetbrainsLicence")
  }
}
