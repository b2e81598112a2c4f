// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the install-permission page (class
// literal only).
package com.kwad.components.core.page;

public class InstallPermissionPage {
}
