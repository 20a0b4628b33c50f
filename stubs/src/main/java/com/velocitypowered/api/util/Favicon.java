// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.util;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;

public final class Favicon {
    private final String base64Url;

    private Favicon(String base64Url) { this.base64Url = base64Url; }

    /** Reads a 64×64 image and holds it as a PNG data URL; any other image is refused. */
    public static Favicon create(Path path) throws IOException {
        BufferedImage image = ImageIO.read(path.toFile());
        if (image == null) throw new IOException(path + " is not an image");
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("Image is not 64x64 (found " + image.getWidth() + "x" + image.getHeight() + ")");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", png);
        return new Favicon("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }
}
