/*
 * Holds the fixed consent and licence text for a submission and derives its SHA-256 digest as 64
 * lowercase hex characters.
 */
package com.tortania.in2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class TermsContract {
    static final String TEXT =
            "Autoriza a Empresa Ejemplo a tratar los datos de contacto para verificar y gestionar "
                    + "la solicitud; declara autoridad sobre el comercio y derechos suficientes sobre "
                    + "los materiales; y concede a UIN2LOCAL y RX una licencia no exclusiva, mundial, "
                    + "libre de regalías para almacenar, reproducir, publicar, distribuir, mostrar y "
                    + "adaptar técnicamente esos materiales para operar y promocionar los servicios. "
                    + "La revocación de publicación y la supresión de datos personales se gestionan "
                    + "por separado.";

    private TermsContract() {
    }

    /**
     * The encoding is pinned to UTF-8 so accented characters hash the same on every device, and
     * any change to TEXT, even one space, gives a different digest. Checked digest exceptions are
     * rethrown unchecked, so callers need no try block.
     */
    static String sha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(TEXT.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo verificar el texto legal", exception);
        }
    }
}
