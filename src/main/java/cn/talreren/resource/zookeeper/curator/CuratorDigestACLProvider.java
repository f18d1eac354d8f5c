/*
 * Builds one fixed ZooKeeper ACL list for Curator from a user and password. The pair is hashed
 * into a digest id that gets every permission, and each value in perms is granted to the world
 * anyone id. The list is built once in the constructor, and the same instance answers both default
 * and per-path queries.
 */
package cn.talreren.resource.zookeeper.curator;

import cn.talreren.resource.LogUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorDigestACLProvider implements ACLProvider {

	private static Logger logger = LoggerFactory.getLogger(CuratorDigestACLProvider.class);
	private static final String SCHEMA = "digest";
	private List<ACL> aclList = null;

	/**
	 * @param user
	 * @param passwd
	 * @param perms: 授予 anyone 的权限，参照 {@link ZooDefs.Perms}
	 */
	public CuratorDigestACLProvider(String user, String passwd, int[] perms) {
		
		// The digest scheme expects "user:password", e.g. user "app" and passwd "pw" become
		// "app:pw" before hashing.
		String userpasswd = String.format("%s:%s", user, passwd);
		
		constructACLList(userpasswd, perms);
		
	}
	
	private void constructACLList(String userpasswd, int[] perms) {
		
		// The list is created before the try, so a failed digest leaves it empty rather than null.
		aclList = new ArrayList<>();
		
		try {
			
			Id adminId = new Id(SCHEMA, DigestAuthenticationProvider.generateDigest(userpasswd));
			aclList.add(new ACL(ZooDefs.Perms.ALL, adminId));
			
			// A null or empty perms array grants nothing to anyone, leaving only the digest entry.
			if (perms != null && perms.length > 0) {
				for(int perm : perms) {
					aclList.add(new ACL(perm, ZooDefs.Ids.ANYONE_ID_UNSAFE));
				}
			}
			
		} catch (NoSuchAlgorithmException e) {
			LogUtil.warn(logger, e, "generate digest error, no acl will be add");
		}
	}
	
	@Override
	public List<ACL> getDefaultAcl() {
		return aclList;
	}

	@Override
	public List<ACL> getAclForPath(String path) {
		return aclList;
	}

}
