/*
 * Holds the Spanish consent texts shown before materials are sent and derives a fingerprint of
 * them. sha256 joins the intro, terms and acceptance with blank lines and hashes the UTF-8 bytes.
 * Editing any of the three texts or their separators therefore yields a different hex string.
 */
package com.tortania.in2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class MotorConsentContract {

    static final String INTRO =
            "IN2 Motor es el canal de Empresa Ejemplo S.A. para que sus participantes soliciten la "
                    + "incorporación de comercios a UIN2LOCAL y RX.";

    /**
     * Paragraphs are separated by blank lines. Every character, including the dashes and middle
     * dots, feeds the digest computed by sha256.
     */
    static final String TERMS =
            "Debes tener derechos suficientes sobre las fotografías y demás materiales que envíes.\n\n"
                    + "Al enviar materiales otorgas a Empresa Ejemplo S.A., para UIN2LOCAL y RX, una "
                    + "licencia no exclusiva, mundial y libre de regalías para almacenarlos, "
                    + "reproducirlos, publicarlos, distribuirlos, mostrarlos y adaptarlos "
                    + "técnicamente —incluidos recorte razonable, redimensionamiento, compresión, "
                    + "conversión y miniaturas— con el fin de operar y promover los servicios.\n\n"
                    + "La revocación de publicación y la supresión de datos personales se solicitan "
                    + "por separado. Algunas copias pueden conservarse durante el plazo necesario "
                    + "por seguridad, respaldo, auditoría, cumplimiento o registro histórico.\n\n"
                    + "Se registrarán la versión de estas condiciones, la fecha y hora, datos "
                    + "técnicos de la solicitud y las huellas criptográficas de las imágenes "
                    + "procesadas como evidencia de la autorización. Enviar una solicitud no "
                    + "garantiza su publicación inmediata.\n\n"
                    + "Responsable: Empresa Ejemplo S.A. · Cédula jurídica 3-000-000000 · Provincia Ejemplo, "
                    + "Cantón Ejemplo, Distrito Ejemplo, Costa Rica. Privacidad: privacidad@empresa.example.";

    static final String ACCEPTANCE =
            "Acepto estas condiciones y confirmo que tengo derechos suficientes sobre las "
                    + "fotografías y demás materiales que envío.";

    private MotorConsentContract() {}

    /**
     * Returns 64 lowercase hex characters, two for each byte of the 32-byte digest. Masking with
     * 0xff makes each byte unsigned, so a byte of -1 prints as ff and not as a sign-extended
     * value. Any failure from the digest provider is rethrown as an unchecked
     * IllegalStateException.
     */
    static String sha256() {
        try {
            String document = INTRO + "\n\n" + TERMS + "\n\n" + ACCEPTANCE;
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(document.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                text.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return text.toString();
        } catch (Exception error) {
            throw new IllegalStateException("No se pudo verificar el consentimiento Motor", error);
        }
    }
}
