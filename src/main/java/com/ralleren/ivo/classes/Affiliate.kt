package com.ralleren.ivo.classes

/**
 * An affiliate the device can work for, as listed by the back office and saved in preferences.
 */
class Affiliate() {
    var affiliateName = ""
    var affiliateID = "-1"
    var familyOwner = false
    var familyOwnerID = ""

    constructor(affiliateName: String?, affiliateID: String?, familyOwner: Boolean, familyOwnerID: String?) : this() {
        this.affiliateName = affiliateName ?: ""
        this.affiliateID = affiliateID ?: "-1"
        this.familyOwner = familyOwner
        this.familyOwnerID = familyOwnerID ?: ""
    }
}
