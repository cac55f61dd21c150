/*
 * Stand-in for two members of Android's libcore that the host JDK lacks and that
 * webrtc.TransportInst reaches by reflection to hand a socket's descriptor to the native engine:
 * DatagramSocket.getFileDescriptor$() and FileDescriptor.getInt$(). The build runs this on the
 * JDK's own class files (with ASM) and writes copies that have the two members added; the tests run
 * with --patch-module java.base=<that directory>.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public class LibcorePatch {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        // fd is FileDescriptor's own int field
        patch(out, "java/io/FileDescriptor", "getInt$", "()I", m -> {
            m.visitVarInsn(Opcodes.ALOAD, 0);
            m.visitFieldInsn(Opcodes.GETFIELD, "java/io/FileDescriptor", "fd", "I");
            m.visitInsn(Opcodes.IRETURN);
        });
        // a DatagramSocket works through a delegate, the adaptor of a DatagramChannel whose FD it is
        patch(out, "java/net/DatagramSocket", "getFileDescriptor$", "()Ljava/io/FileDescriptor;", m -> {
            m.visitVarInsn(Opcodes.ALOAD, 0);
            m.visitFieldInsn(Opcodes.GETFIELD, "java/net/DatagramSocket", "delegate", "Ljava/net/DatagramSocket;");
            m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/DatagramSocket", "getChannel",
                    "()Ljava/nio/channels/DatagramChannel;", false);
            m.visitTypeInsn(Opcodes.CHECKCAST, "sun/nio/ch/SelChImpl");
            m.visitMethodInsn(Opcodes.INVOKEINTERFACE, "sun/nio/ch/SelChImpl", "getFD", "()Ljava/io/FileDescriptor;", true);
            m.visitInsn(Opcodes.ARETURN);
        });
    }

    private static void patch(Path out, String cls, String name, String desc, Consumer<MethodVisitor> body)
            throws Exception {
        byte[] in = Files.readAllBytes(FileSystems.getFileSystem(URI.create("jrt:/"))
                .getPath("modules", "java.base", cls + ".class"));
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                MethodVisitor m = cv.visitMethod(Opcodes.ACC_PUBLIC, name, desc, null, null);
                m.visitCode();
                body.accept(m);
                m.visitMaxs(0, 0);
                m.visitEnd();
                super.visitEnd();
            }
        }, 0);
        Path file = out.resolve(cls + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, writer.toByteArray());
    }
}
