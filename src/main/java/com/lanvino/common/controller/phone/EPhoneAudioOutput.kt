/*
 * Where call audio is routed: the handset earpiece or the loudspeaker.
 */
package com.lanvino.common.controller.phone

enum class EPhoneAudioOutput {
    eHandsetEarpiece,
    eSpeakerPhone
}
