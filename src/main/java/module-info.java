/**
 * Declares the module, the modules it requires, the packages it exports and the services it uses
 * and provides. Every module that reads this one can also read its transitive requirements. The
 * static requirement is needed at compile time but is optional at run time. Two packages are
 * exported only to the modules listed with them, and every other package to all modules.
 */
module fleet.common {
    requires kotlin.stdlib;
    requires kotlinx.serialization.core;
    requires kotlinx.serialization.json;
    requires io.ktor.client.core;
    requires io.ktor.http;
    requires cryptography.core.jvm;

    requires transitive fleet.protocol;
    requires transitive fleet.andel;
    requires transitive fleet.util.core;
    requires transitive fleet.schema.common;
    requires transitive fleet.dock.connectors;
    requires transitive fleet.schema.protocol;
    requires transitive fleet.kernel.plugins;
    requires transitive fleet.navigation.common.api;

    requires fleet.preferences;
    requires fleet.rhizomedb;
    requires fleet.bundles;
    requires fleet.codecache;
    requires fleet.util.network;
    requires fleet.reporting.api;
    requires fleet.reporting.shared;
    requires fleet.dock.api;
    requires fleet.reporting.fus.api;

    requires transitive fleet.kernel;

    requires org.jetbrains.annotations;
    requires kotlinx.coroutines.core;
    requires kotlinx.datetime;
    requires fleet.rpc;

    requires static ls.client.api;

    requires java.desktop;
    requires java.naming;
    requires java.prefs;
    requires java.logging;

    // These service types can be looked up through ServiceLoader from within this module, and the
    // provides clauses below supply an implementation for each.
    uses com.jetbrains.X.l.m;
    uses com.jetbrains.X.l.R;

    exports fleet.common.ai;
    exports fleet.common.archive;
    exports fleet.common.backend;
    exports fleet.common.cleanup;
    exports fleet.common.document;
    // Qualified export: only the named modules can access the public types of this package.
    exports fleet.common.document.extensions to fleet.frontend, fleet.plugins.ai.frontend, fleet.frontend.ui, fleet.plugins.misc.frontend, fleet.rhizomedb, fleet.modules.jvm;
    exports fleet.common.download;
    exports fleet.common.frontend;
    exports fleet.common.migration;
    exports fleet.common.language;
    exports fleet.common.fs;
    exports fleet.common.lrp;
    exports fleet.common.notifications;
    exports fleet.common.places;
    exports fleet.common.plugins;
    exports fleet.common.services;
    exports fleet.common.settings;
    exports fleet.common.smartMode;
    exports fleet.common.oauth;
    exports fleet.common.topology;
    exports fleet.common.topology.impl to fleet.app.fleet.tests, fleet.frontend, fleet.rhizomedb, fleet.modules.jvm, fleet.ship.desktop, fleet.supervisor, fleet.workspace, fleet.plugins.lsp.workspace;
    exports fleet.common.undo;
    exports fleet.common.user;
    exports fleet.common.util;
    exports fleet.common.project;
    exports fleet.common.ship;
    exports fleet.common.warmup;
    exports fleet.common.fus;
    exports fleet.common.fus.validation;
    exports fleet.common;
    exports fleet.common.test;
    exports fleet.common.license;
    exports fleet.common.region;

    // Registers the implementations ServiceLoader returns for these service types; each must be
    // public and have a public no-argument constructor or a public static provider method.
    provides com.jetbrains.X.l.R with fleet.common.license.FleetMachineIdProvider;
    provides com.jetbrains.X.l.m with fleet.common.license.FleetHttpProxyDiscoveryService;

    // Makes CommonPlugin discoverable as a fleet.kernel.plugins.Plugin service implementation.
    provides fleet.kernel.plugins.Plugin with fleet.common.CommonPlugin;
}
