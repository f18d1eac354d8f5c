/*
 * Tests ZooKeeper authentication and password handling. PasswordCoderFactory builds its coder from
 * a file in the config folder and falls back to defaults when that file is absent. The zk manager
 * decodes its configured password with that coder. The tests check default and custom prefixes and
 * keys, the ACLs of nodes written under a digest user, and the extra demands of production mode.
 */
package cn.talreren.resource.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.resource.ResourceConstants;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.resource.exception.IllegalParamException;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.security.PasswordCoder;
import cn.talreren.resource.security.PasswordCoderFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.Test;

public class ZookeeperAuthTest extends ZookeeperTestBase {

    /**
     * Writes each argument as one line of the coder's config file in the given folder, replacing
     * any earlier content.
     */
    private static void writeCoderConfig(File conf, String... lines) throws Exception {
        Files.write(new File(conf, PasswordCoderFactory.CONFIG_FILE_NAME).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /**
     * Only ResourceLifecycleException is accepted here; any other exception ends the test with an
     * error.
     */
    private static void expectInitFails(File conf) throws Exception {
        try {
            init(conf);
            fail("init must fail");
        } catch (ResourceLifecycleException e) {
            // expected
        }
    }

    @Test
    public void passwordCoderUsesDefaultsOrTheConfigFolderKey() throws Exception {
        File conf = tmp.newFolder();
        init(conf);
        // With no coder file the prefix is "lor:". Outside production mode, a value without the
        // prefix passes through as plain text.
        String byDefault = PasswordCoderFactory.getPasswordCoder().encodePassword("secret");
        assertTrue(byDefault, byDefault.startsWith("lor:"));
        assertEquals("secret", PasswordCoderFactory.getPasswordCoder().decodePassword(byDefault));
        assertEquals("plain", PasswordCoderFactory.getPasswordCoder().decodePassword("plain"));
        // Shuts down so the next init reads the folder again and picks up the new coder file.
        StaticResourceManagerUtil.shutdownAll();

        // Sets a 16-byte key and a custom prefix.
        writeCoderConfig(conf, "my=abcdefghijklmnop", "prefix=enc:");
        init(conf);
        PasswordCoder coder = PasswordCoderFactory.getPasswordCoder();
        String encoded = coder.encodePassword("secret");
        assertTrue(encoded, encoded.startsWith("enc:"));
        assertEquals("secret", coder.decodePassword(encoded));
        try {
            // The prefix is swapped so that only the key differs, which means the failure can come
            // only from decrypting under the new key.
            coder.decodePassword("enc:" + byDefault.substring("lor:".length()));
            fail("a value encoded under another key must not decode");
        } catch (LOResourceException e) {
            // expected
        }
        StaticResourceManagerUtil.shutdownAll();

        // A key that is too short fails when the coder is requested, not during init, and the
        // cause is the constructor's IllegalParamException.
        writeCoderConfig(conf, "my=short");
        init(conf);
        try {
            PasswordCoderFactory.getPasswordCoder();
            fail("a key that is no AES key length must be refused");
        } catch (LOResourceException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalParamException);
        }
    }

    @Test
    public void authenticatedManagerWritesNodesOnlyItsUserMayChange() throws Exception {
        // Points the factory at a file that does not exist, so the default coder encodes the
        // password.
        PasswordCoderFactory.setConfigURL(new File(tmp.getRoot(), "absent").getAbsolutePath());
        String encoded = PasswordCoderFactory.getPasswordCoder().encodePassword("s3cret");
        // auth.passwd takes the encoded form, which the manager decodes before it authenticates as
        // user app. Everyone else is granted read only.
        init(zkConfig("zk.rootpath=/secure", "auth.user=app", "auth.passwd=" + encoded, "auth.anyone.permits=read"));

        StaticResourceManagerUtil.add(new ZookeeperResource(new ResourceURL("zk://db"), "jdbc:x"));
        assertEquals("jdbc:x", StaticResourceManagerUtil.get(new ResourceURL("zk://db"), String.class).get());

        // A client with no credentials shows what other users may do to the node.
        try (CuratorFramework anonymous = plainClient()) {
            // the server hides the digest itself from a client that is not the node's admin
            HashSet<String> acls = new HashSet<String>();
            for (ACL acl : anonymous.getACL().forPath("/secure/db")) {
                // Splitting on the colon keeps the user name and drops whatever follows, so the
                // set does not depend on the rest of the id.
                acls.add(acl.getPerms() + " " + acl.getId().getScheme() + ":" + acl.getId().getId().split(":")[0]);
            }
            // The creator gets all permissions under its digest id, and the world gets read only.
            assertEquals(new HashSet<String>(Arrays.asList(ZooDefs.Perms.ALL + " digest:app", ZooDefs.Perms.READ + " world:anyone")), acls);
            assertEquals("jdbc:x", new String(anonymous.getData().forPath("/secure/db"), StandardCharsets.UTF_8));
            try {
                // Only NoAuthException is accepted; a write that succeeds fails the test.
                anonymous.setData().forPath("/secure/db", "hacked".getBytes(StandardCharsets.UTF_8));
                fail("a client without credentials must not write");
            } catch (KeeperException.NoAuthException e) {
                // expected
            }
        }
    }

    @Test
    public void productionModeRequiresCredentialsCoderFileAndEncodedPasswords() throws Exception {
        // Turns on production mode through a system property.
        System.setProperty(ResourceConstants.SYSTEM_KEY_ISPRODUCT, "true");
        File conf = zkConfig("zk.rootpath=/prd");
        // With no auth settings and no coder file, init fails.
        expectInitFails(conf);
        try {
            // Without the coder file the factory itself refuses to build a coder.
            PasswordCoderFactory.getPasswordCoder();
            fail("production mode needs resource.my.properties");
        } catch (LOResourceException e) {
            // expected
        }

        writeCoderConfig(conf, "my=abcdefghijklmnop");
        // cleanup drops the factory's cached state so that the file just written is read on the
        // next request.
        PasswordCoderFactory.cleanup();
        try {
            // Even with a key in place, production mode refuses a value that lacks the prefix, as
            // DefaultPasswordCoder.decodePassword does.
            PasswordCoderFactory.getPasswordCoder().decodePassword("plain");
            fail("production mode refuses a plain password");
        } catch (IllegalParamException e) {
            // expected
        }
    }

    @Test
    public void userWithoutPasswordFailsInit() throws Exception {
        // A user with no password is a configuration error, and init catches it.
        expectInitFails(zkConfig("zk.rootpath=/half", "auth.user=app"));
    }
}
