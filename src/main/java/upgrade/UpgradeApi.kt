/*
 * Type alias giving app.api.UpgradeApi a name in the upgrade package.
 */
package upgrade

typealias UpgradeApi = app.api.UpgradeApi
