/*
 * Reports whether AI features can be used by reading the rhizome database: plugin presence from
 * the loaded-plugin entity, and login and licence status from an AiInfoProviderEntity whose
 * lambdas are set by aiLoggedInStatus and called by the getters. Each availability check returns
 * false at its first failing step: plugin, then login, then feature flag.
 */
package fleet.common.ai

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.bundles.PluginName
import fleet.kernel.plugins.LoadedPluginEntity

public fun aiPresent(): Boolean {
  return entity(LoadedPluginEntity.pluginNameAttr, PluginName("fleet.ai")) != null
}

/**
 * Stores the lambdas themselves rather than their results, so each read calls them again for the
 * status at that moment.
 */
public fun ChangeScope.aiLoggedInStatus(loggedIn: () -> Boolean, isJetbrainsLicense: () -> Boolean) {
  new(AiInfoProviderEntity) {
    it[AiInfoProviderEntity.LoggedInAttr] = loggedIn
    it[AiInfoProviderEntity.JetbrainsLicenceAttr] = isJetbrainsLicense
  }
}

public fun aiIsLoggedIn(): Boolean {
  return AiInfoProviderEntity.singleOrNull()?.isLoggedIn?.invoke() ?: false
}

public fun aiIsJetbrainsLicence(): Boolean {
  return AiInfoProviderEntity.singleOrNull()?.isJetbrainsLicense?.invoke() ?: false
}

public fun aiProjectTemplateAvailable(): Boolean {
  if (!aiPresent()) {
    return false
  }
  return AiFeatureCommon.Project.template.isEnabled()
}

public fun aiSmartModeInDockerAvailable(): Boolean {
  if (!aiPresent()) {
    return false
  }

  if (!aiIsLoggedIn()) {
    return false
  }

  return AiFeatureCommon.Project.dockerSuggest.isEnabled()
}
