// Stand-in for Mixin's ModLauncher service (not the real class): reads class bytes from the class path.
package org.spongepowered.asm.service.modlauncher;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IMixinService;

public class MixinServiceModLauncher implements IMixinService {
    // A plugin may wrap this provider; it is read and replaced by that name.
    private IClassBytecodeProvider bytecodeProvider = new ClassPathProvider();

    @Override
    public String getName() {
        return "ModLauncher";
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return bytecodeProvider;
    }

    private static final class ClassPathProvider implements IClassBytecodeProvider {
        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            // runTransformers is ignored here: the bytes come straight from the class-path
            // resource, whereas Mixin's ModLauncher service can run its transformers first.
            String resource = name.replace('.', '/') + ".class";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try (InputStream stream = (loader != null ? loader : ClassPathProvider.class.getClassLoader())
                    .getResourceAsStream(resource)) {
                if (stream == null) {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode();
                new ClassReader(stream).accept(node, ClassReader.EXPAND_FRAMES);
                return node;
            }
        }
    }
}
