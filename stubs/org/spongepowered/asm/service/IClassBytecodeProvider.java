// Stand-in for Mixin's IClassBytecodeProvider (not the real class): gives the ASM tree of a class by name.
package org.spongepowered.asm.service;

import java.io.IOException;

import org.objectweb.asm.tree.ClassNode;

public interface IClassBytecodeProvider {
    ClassNode getClassNode(String name) throws ClassNotFoundException, IOException;

    ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException;
}
