/*
 * Copies the Core executable packaged as a class-path resource for the current platform into the
 * config folder and returns its absolute path. install builds the resource path from the platform
 * id and executable name that SidecarExecutableLocator supplies. It writes the bytes to a sibling
 * .partial file, marks that file executable for its owner, then atomically renames it over any
 * earlier copy. A missing resource or any I/O failure becomes a CoreException with
 * PROCESS_FAILURE.
 */
package dev.minonia.core.process;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Installs the Core binary packaged in the mod's resources for this platform into the config
 * folder. The resource lives at /sharedworld-core/PLATFORM/EXECUTABLE.
 */
final class BundledCoreExecutable {
    /**
     * Root under which the binary lands at bin/PLATFORM/NAME; it may be relative, since install
     * makes the target absolute.
     */
    private final Path configRoot;

    BundledCoreExecutable(Path configRoot) {
        this.configRoot = configRoot;
    }

    /**
     * Each call copies the resource again and replaces what is there; for example, platform P and
     * name N give configRoot/bin/P/N, written first as configRoot/bin/P/N.partial.
     */
    Path install() {
        String platform = SidecarExecutableLocator.platformId();
        String name = SidecarExecutableLocator.executableName();
        String resource = "/sharedworld-core/" + platform + "/" + name;
        try (InputStream packaged = BundledCoreExecutable.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null rather than throwing when no such resource exists,
            // so the missing build is reported here along with the two override settings.
            if (packaged == null) {
                throw new CoreException(CoreErrorCode.PROCESS_FAILURE,
                        "No Shared World Core binary is packaged for " + platform + "; set "
                                + SidecarExecutableLocator.EXECUTABLE_PROPERTY + " or "
                                + SidecarExecutableLocator.EXECUTABLE_ENV + " to a Core executable");
            }
            Path target = configRoot.resolve("bin").resolve(platform).resolve(name).toAbsolutePath();
            // Creates the bin/PLATFORM folders on first install; folders that already exist are
            // not an error.
            Files.createDirectories(target.getParent());
            // Written beside the target first, so a half-written binary is never started.
            Path partial = target.resolveSibling(name + ".partial");
            Files.copy(packaged, partial, StandardCopyOption.REPLACE_EXISTING);
            // The boolean result is not checked, so on a file system without an executable bit the
            // copy is still moved into place.
            partial.toFile().setExecutable(true, true);
            // ATOMIC_MOVE makes the rename all-or-nothing; where the file system cannot do that,
            // Files.move throws an IOException, which is reported below.
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (IOException exception) {
            throw new CoreException(CoreErrorCode.PROCESS_FAILURE,
                    "Could not install the bundled Shared World Core", exception);
        }
    }
}
