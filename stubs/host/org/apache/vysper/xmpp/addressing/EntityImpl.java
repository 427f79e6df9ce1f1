// Stands in for Vysper 0.7's own EntityImpl (same API), which splits an address on every '@' and so
// refuses a resource holding one: MUC occupants named by their JID ("room@service/alice@example.com"),
// as the app names itself in rooms. Here only the part before the first '/' holds the node.
// It comes first on the test class path, so the XMPP stand-in (stubs/host/.../VysperServer) uses it.
package org.apache.vysper.xmpp.addressing;

import org.apache.vysper.xmpp.addressing.stringprep.NodePrep;
import org.apache.vysper.xmpp.addressing.stringprep.ResourcePrep;
import org.apache.vysper.xmpp.addressing.stringprep.StringPrepViolationException;

/**
 * Parses and builds XMPP addresses as node, domain and resource; the node and resource go through
 * stringprep, but the domain is stored exactly as given.
 */
public class EntityImpl implements Entity {
    public static final String CHAR_AT = "@";
    public static final String CHAR_SLASH = "/";

    private final String node;
    private final String domain;
    private final String resource;

    public static EntityImpl parse(String entity) throws EntityFormatException {
        if (entity == null) {
            throw new EntityFormatException("entity must not be NULL");
        }
        int slash = entity.indexOf('/');
        String bare = slash < 0 ? entity : entity.substring(0, slash);
        String resource = slash < 0 ? null : entity.substring(slash + 1);
        int at = bare.indexOf('@');
        if (at != bare.lastIndexOf('@')) {
            throw new EntityFormatException("entity must be of format node@domain/resource");
        }
        return new EntityImpl(at < 0 ? null : bare.substring(0, at), bare.substring(at + 1), resource);
    }

    public static EntityImpl parseUnchecked(String entity) {
        try {
            return parse(entity);
        } catch (EntityFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public EntityImpl(String node, String domain, String resource) {
        try {
            this.node = node == null ? null : NodePrep.prepare(node);
            this.domain = domain;
            this.resource = resource == null ? null : ResourcePrep.prepare(resource);
        } catch (StringPrepViolationException e) {
            throw new RuntimeException(e);
        }
    }

    public EntityImpl(Entity bareId, String resource) {
        this(bareId.getNode(), bareId.getDomain(), resource);
    }

    public String getNode() {
        return node;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    public String getFullQualifiedName() {
        return (isNodeSet() ? node + CHAR_AT : "") + domain + (isResourceSet() ? CHAR_SLASH + resource : "");
    }

    public Entity getBareJID() {
        return isResourceSet() ? new EntityImpl(node, domain, null) : this;
    }

    /**
     * Always returns null in this stub, whereas Vysper's own class returns a canonical form of the
     * address.
     */
    public String getCanonicalizedName() {
        return null;
    }

    public boolean isNodeSet() {
        return node != null && !"".equals(node);
    }

    public boolean isResourceSet() {
        return resource != null && !"".equals(resource);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Entity)) {
            return false;
        }
        Entity e = (Entity) o;
        return same(domain, e.getDomain()) && isNodeSet() == e.isNodeSet() && (!isNodeSet() || same(node, e.getNode()))
                && isResourceSet() == e.isResourceSet() && (!isResourceSet() || same(resource, e.getResource()));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        int result = node != null ? node.hashCode() : 0;
        result = 29 * result + (domain != null ? domain.hashCode() : 0);
        return 29 * result + (resource != null ? resource.hashCode() : 0);
    }

    public String toString() {
        return getFullQualifiedName();
    }
}
