/*
 * Maps a shopping slug to fixed credentials: one lookup returns a key-and-secret pair, the other
 * returns a garage id and tracking token taken from one of two tables chosen by parking type.
 * Every lookup is an exact, case-sensitive match on the slug, so a null or unlisted slug falls to
 * the else branch and throws RuntimeException. Both parking tables list the same slugs, so
 * switching type changes the garage id but not which slugs are accepted.
 */
package br.com.selviren.multishopping.utils

class Credentials {

    companion object {

        @JvmStatic
        fun getPrizorCredential(shoppingSlug: String?): Auth? {
            // when compares the subject with equals, so a null slug matches no string branch and
            // reaches else.
            return when (shoppingSlug) {
                "shoppingsantaursula" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "morumbishopping" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "parkshoppingcampogrande" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "barrashoppingsul" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "shoppingvilaolimpia" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "parkshoppingsaocaetano" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "patio-savassi" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "villagemall" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "ribeiraoshopping" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "shopping-analia-franco" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "bh-shopping" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "jundiaishopping" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "parkshoppingbarigui" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "parkshopping-canoas" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "barrashopping" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "parkshopping" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "diamondmall" -> Auth("YOUR_PRIZOR_KEY", "YOUR_PRIZOR_SECRET")
                "parkjacarepagua" -> null
                else -> throw RuntimeException("Credential not found")
            }
        }

        /**
         * Chooses the table by type: "wps" in any letter case, such as "WPS", goes to
         * getWpsParkingCredential; any other value, including null, goes to
         * getNeposParkingCredential, because the nullable equals returns false when a null
         * receiver is compared with a non-null string.
         */
        @JvmStatic
        fun getParkingCredential(shoppingSlug: String?, type: String?): ParkingAuth {
            return when (type.equals("wps", true)) {
                true -> getWpsParkingCredential(shoppingSlug)
                else -> getNeposParkingCredential(shoppingSlug)
            }
        }

        /**
         * Garage ids for the non-wps path; most slugs have a different id here than in
         * getWpsParkingCredential, and the throw message names this table so a failure shows which
         * branch was taken.
         */
        private fun getNeposParkingCredential(shoppingSlug: String?): ParkingAuth {
            return when (shoppingSlug) {
                "shoppingsantaursula" -> ParkingAuth(225, "YOUR_PARKING_TRACKING_TOKEN")
                "morumbishopping" -> ParkingAuth(210, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshoppingcampogrande" -> ParkingAuth(220, "YOUR_PARKING_TRACKING_TOKEN")
                "barrashoppingsul" -> ParkingAuth(227, "YOUR_PARKING_TRACKING_TOKEN")
                "shoppingvilaolimpia" -> ParkingAuth(213, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshoppingsaocaetano" -> ParkingAuth(34, "YOUR_PARKING_TRACKING_TOKEN")
                "patio-savassi" -> ParkingAuth(229, "YOUR_PARKING_TRACKING_TOKEN")
                "villagemall" -> ParkingAuth(221, "YOUR_PARKING_TRACKING_TOKEN")
                "ribeiraoshopping" -> ParkingAuth(226, "YOUR_PARKING_TRACKING_TOKEN")
                "shopping-analia-franco" -> ParkingAuth(215, "YOUR_PARKING_TRACKING_TOKEN")
                "bh-shopping" -> ParkingAuth(224, "YOUR_PARKING_TRACKING_TOKEN")
                "jundiaishopping" -> ParkingAuth(1, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshoppingbarigui" -> ParkingAuth(223, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshopping-canoas" -> ParkingAuth(217, "YOUR_PARKING_TRACKING_TOKEN")
                "barrashopping" -> ParkingAuth(207208, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshopping" -> ParkingAuth(228, "YOUR_PARKING_TRACKING_TOKEN")
                "diamondmall" -> ParkingAuth(222, "YOUR_PARKING_TRACKING_TOKEN")
                "parkjacarepagua" -> ParkingAuth(0, "YOUR_PARKING_TRACKING_TOKEN")
                else -> throw RuntimeException("NEPOS Credential not found")
            }
        }

        /**
         * Garage ids for the wps path, keyed by the same slugs as getNeposParkingCredential; an
         * unlisted slug throws with a message naming this table.
         */
        private fun getWpsParkingCredential(shoppingSlug: String?): ParkingAuth {
            return when (shoppingSlug) {
                "shoppingsantaursula" -> ParkingAuth(49, "YOUR_PARKING_TRACKING_TOKEN")
                "morumbishopping" -> ParkingAuth(45, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshoppingcampogrande" -> ParkingAuth(40, "YOUR_PARKING_TRACKING_TOKEN")
                "barrashoppingsul" -> ParkingAuth(38, "YOUR_PARKING_TRACKING_TOKEN")
                "shoppingvilaolimpia" -> ParkingAuth(47, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshoppingsaocaetano" -> ParkingAuth(34, "YOUR_PARKING_TRACKING_TOKEN")
                "patio-savassi" -> ParkingAuth(37, "YOUR_PARKING_TRACKING_TOKEN")
                "villagemall" -> ParkingAuth(44, "YOUR_PARKING_TRACKING_TOKEN")
                "ribeiraoshopping" -> ParkingAuth(48, "YOUR_PARKING_TRACKING_TOKEN")
                "shopping-analia-franco" -> ParkingAuth(46, "YOUR_PARKING_TRACKING_TOKEN")
                "bh-shopping" -> ParkingAuth(35, "YOUR_PARKING_TRACKING_TOKEN")
                "jundiaishopping" -> ParkingAuth(1, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshoppingbarigui" -> ParkingAuth(41, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshopping-canoas" -> ParkingAuth(39, "YOUR_PARKING_TRACKING_TOKEN")
                "barrashopping" -> ParkingAuth(42, "YOUR_PARKING_TRACKING_TOKEN")
                "parkshopping" -> ParkingAuth(50, "YOUR_PARKING_TRACKING_TOKEN")
                "diamondmall" -> ParkingAuth(36, "YOUR_PARKING_TRACKING_TOKEN")
                "parkjacarepagua" -> ParkingAuth(0, "YOUR_PARKING_TRACKING_TOKEN")
                else -> throw RuntimeException("WPS Credential not found")
            }
        }
    }

    /**
     * Key and secret are both nullable, and as a data class two instances holding the same values
     * compare equal.
     */
    data class Auth(val key: String?, val secret: String?)

    /**
     * garageId is the per-table id from the parking lookups; tracking is non-null, unlike the
     * fields of Auth.
     */
    data class ParkingAuth(val garageId: Int, val tracking: String)
}
