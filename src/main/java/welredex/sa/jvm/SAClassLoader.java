/*
 * Resolves class names for the Java methods the workers call. A name is first checked against the
 * loader's own copies, then handed to the parent, and only when the parent fails is it read from
 * dbo.sajvm_JavaClasses over the connection. Own copies are read from the parent's class resources
 * but defined here, so their statics belong to this loader alone. Each class defined from the
 * database is recorded by name for the listing request until CleanUp drops both the list and the
 * connection.
 */
package welredex.sa.jvm;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Loads the classes of the called methods: parent first, then from the classes installed in the
 * database. SAJvmDriver and SAJvmConnectionWrapper, and after loadOmniResource the Omni classes,
 * are defined by this loader itself so each loader has its own statics.
 */
public class SAClassLoader extends ClassLoader {

    /** Set to true each time a class is defined from the database. */
    public boolean didServerLoad = false;

    private Connection con = null;
    /**
     * Names in the order they were defined from the database; a name can't appear twice because
     * findLoadedClass answers any later request for it first.
     */
    private Vector loaded_classes = new Vector();
    /**
     * Off until loadOmniResource, so Omni classes come from the parent before that call and from
     * this loader after it.
     */
    private boolean omni_loaded = false;

    public SAClassLoader (Connection con) {
        // The parent is the loader of this class, so everything on the process's class path wins
        // over the database.
        super(SAClassLoader.class.getClassLoader());
        this.con = con;
        // Our own copy of the driver registers itself, so a method loaded here finds the
        // default connection through DriverManager.
        try {
            // Initializing the class runs its static block, which registers this loader's copy
            // with DriverManager; if the class can't be found, the loader works on without a
            // default connection.
            Class.forName("welredex.sa.jvm.SAJvmDriver", true, this);
        } catch (ClassNotFoundException ignore) {}
    }

    /** From now on the classes of welredex.sa.omni are defined by this loader too. */
    public void loadOmniResource () {
        omni_loaded = true;
    }

    /**
     * "sa.jvm.SAJvm.LoadedClasses" prints the classes loaded from the database, one a line, and
     * gives null. It is used for JVM regression purposes only.
     */
    protected synchronized Class loadClass (String name, boolean resolve) throws ClassNotFoundException {
        // Checked before any lookup; the null returned here is never resolved, so whoever asks for
        // this name must expect null.
        if (name.equals("sa.jvm.SAJvm.LoadedClasses")) {
            for (int index = 0; index < loaded_classes.size(); index++) {
                System.out.println(loaded_classes.get(index));
            }
            return null;
        }
        // A class this loader defined earlier is returned as is, since defining the same name
        // twice fails.
        Class the_class = findLoadedClass(name);
        // Own copies skip the parent; if their class bytes are missing, the ClassNotFoundException
        // leaves loadClass without trying the parent or the database.
        if (the_class == null && isOwnCopy(name)) {
            the_class = defineOwnCopy(name);
        }
        if (the_class == null) {
            try {
                the_class = getParent().loadClass(name);
            } catch (ClassNotFoundException caught) {
                // Only names the parent cannot find reach the database, so an installed class
                // can't replace one on the class path.
                the_class = loadFromServer(name);
            }
        }
        if (resolve) resolveClass(the_class);
        return the_class;
    }

    private boolean isOwnCopy (String name) {
        // A prefix test, so nested classes such as welredex.sa.jvm.SAJvmDriver$1 count too, as
        // does any longer name that starts the same way.
        return name.startsWith("welredex.sa.jvm.SAJvmDriver")
            || name.startsWith("welredex.sa.jvm.SAJvmConnectionWrapper")
            || (omni_loaded && name.startsWith("welredex.sa.omni."));
    }

    private Class defineOwnCopy (String name) throws ClassNotFoundException {
        // The dotted name maps to a resource path, for example welredex.sa.jvm.SAJvmDriver to
        // welredex/sa/jvm/SAJvmDriver.class.
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            byte[] contents = in.readAllBytes();
            return defineClass(name, contents, 0, contents.length);
        } catch (IOException caught) {
            throw new ClassNotFoundException(name, caught);
        }
    }

    private Class loadFromServer (String name) throws ClassNotFoundException {
        byte[] contents = null;
        try {
            PreparedStatement pstmt
                = con.prepareStatement("SELECT contents FROM dbo.sajvm_JavaClasses WHERE name = ?");
            pstmt.setString(1, name);
            ResultSet rs = pstmt.executeQuery();
            // Only the first matching row is used, and a row whose contents are NULL ends the same
            // way as no row at all.
            if (rs.next()) contents = rs.getBytes(1);
            rs.close();
            pstmt.close();
        } catch (SQLException caught) {
            throw new ClassNotFoundException(name, caught);
        }
        if (contents == null) throw new ClassNotFoundException(name);
        // Class bytes that are not valid make defineClass throw here, before the flag or the list
        // change.
        Class the_class = defineClass(name, contents, 0, contents.length);
        didServerLoad = true;
        loaded_classes.add(name);
        return the_class;
    }

    /** Lets go of the connection and of the names loaded from the database. */
    public void CleanUp () {
        // With the connection gone, no more installed classes can be read, so call this only once
        // the loader is done with the database.
        con = null;
        loaded_classes.clear();
    }
}
