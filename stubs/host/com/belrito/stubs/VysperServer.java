// Stands in for the XMPP server the app signs in to: Apache Vysper with the accounts, rosters,
// stored address books (XEP-0049 private XML storage), vCards and chat rooms (XEP-0045) of
// stubs/host/data/xmpp.xml, STARTTLS with the self-signed stubs/host/data/xmpp.jks. Runs in its own
// JVM (Vysper does not work inside Robolectric's sandbox): "java com.belrito.stubs.VysperServer
// [port]" from the project root (a free port without one), or launch() from a test.
package com.belrito.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.SimpleUserAuthorization;
import org.apache.vysper.xmpp.datetime.DateTimeProfile;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.MutableRoster;
import org.apache.vysper.xmpp.modules.roster.Roster;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VysperServer {

    private final Process process;
    private final int port;

    private VysperServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /**
     * Ends the server and waits for its JVM to exit.
     */
    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * Private XML storage (jabber:iq:private, kept per sender) and vCards (vcard-temp, read from the
     * addressee): Vysper 0.7's own handlers answer a get with the stored XML as escaped text.
     */
    static class StoredXml extends DefaultModule {
        final Map<String, XMLElement> data = new ConcurrentHashMap<String, XMLElement>();

        void put(Entity owner, XMLElement e) {
            data.put(owner.getBareJID() + " " + e.getName() + " " + e.getNamespaceURI(), e);
        }

        public String getName() {
            return "stored-xml";
        }

        public String getVersion() {
            return "1";
        }

        protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
            dictionaries.add(new NamespaceHandlerDictionary("jabber:iq:private", new Handler("jabber:iq:private")));
            dictionaries.add(new NamespaceHandlerDictionary("vcard-temp", new Handler("vcard-temp")));
        }

        class Handler extends DefaultIQHandler {
            final String namespace;

            Handler(String namespace) {
                this.namespace = namespace;
            }

            protected boolean verifyNamespace(Stanza stanza) {
                return verifyInnerNamespace(stanza, namespace);
            }

            private boolean isPrivate() {
                return namespace.equals("jabber:iq:private");
            }

            private XMLElement payload(IQStanza iq) {
                XMLElement e = iq.getFirstInnerElement();
                return isPrivate() ? e.getFirstInnerElement() : e;
            }

            protected Stanza handleSet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
                put(session.getInitiatingEntity(), payload(iq));
                return StanzaBuilder.createIQStanza(null, session.getInitiatingEntity(), IQStanzaType.RESULT,
                        iq.getID()).build();
            }

            protected Stanza handleGet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
                XMLElement asked = payload(iq);
                Entity owner = !isPrivate() && iq.getTo() != null ? iq.getTo() : session.getInitiatingEntity();
                XMLElement stored = data.get(owner.getBareJID() + " " + asked.getName() + " " + asked.getNamespaceURI());
                StanzaBuilder reply = StanzaBuilder.createIQStanza(iq.getTo(), session.getInitiatingEntity(),
                        IQStanzaType.RESULT, iq.getID());
                if (isPrivate()) {
                    reply.startInnerElement("query", namespace);
                }
                reply.addPreparedElement(stored != null ? stored : asked);
                return reply.build();
            }
        }
    }

    /**
     * Starts the server on a free port in a child JVM on this class path and returns once it
     * accepts connections; a child that is not listening within 60 s is ended.
     */
    public static VysperServer launch() throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), VysperServer.class.getName())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        final CompletableFuture<Integer> port = new CompletableFuture<Integer>();
        // reads all the output, so the server never blocks on a full pipe
        Thread drain = new Thread() {
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        if (line.startsWith("listening on ")) {
                            port.complete(Integer.valueOf(line.substring(13)));
                        }
                    }
                } catch (IOException e) {
                }
                port.completeExceptionally(new IOException("XMPP server stopped before listening"));
            }
        };
        drain.setDaemon(true);
        drain.start();
        try {
            return new VysperServer(process, port.get(60, TimeUnit.SECONDS));
        } catch (Exception e) {
            process.destroy();
            throw e;
        }
    }

    /**
     * Rosters in memory: Vysper 0.7's own roster managers never drop a removed contact.
     */
    static class Rosters extends MemoryRosterManager {
        final Map<Entity, MutableRoster> rosters = new ConcurrentHashMap<Entity, MutableRoster>();

        // every user has a roster, so Vysper never asks for a new one (addNewRosterInternal)
        protected Roster retrieveRosterInternal(Entity user) {
            return rosters.computeIfAbsent(user.getBareJID(), k -> new MutableRoster());
        }

        public void removeContact(Entity user, Entity contact) {
            MutableRoster rest = new MutableRoster();
            for (RosterItem item : retrieve(user)) {
                if (!item.getJid().getBareJID().equals(contact.getBareJID())) {
                    rest.addItem(item);
                }
            }
            rosters.put(user.getBareJID(), rest);
        }
    }

    public static void main(String[] args) throws Exception {
        // Vysper's TLS layer stalls now and then on a TLS 1.3 handshake.
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new File("stubs/host/data/xmpp.xml")).getDocumentElement();
        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        SimpleUserAuthorization accounts = new SimpleUserAuthorization();
        Rosters rosters = new Rosters();
        registry.add(accounts);
        registry.add(rosters);
        // keeps chat messages and subscription requests and answers for a user who is offline
        registry.add(new MemoryOfflineStorageProvider());
        StoredXml stored = new StoredXml();

        for (Element user : children(root, "user")) {
            Entity jid = EntityImpl.parse(user.getAttribute("jid"));
            accounts.addUser(jid, user.getAttribute("password"));
            for (Element item : children(user, null)) {
                if (item.getLocalName().equals("item")) {
                    rosters.addContact(jid, new RosterItem(EntityImpl.parse(item.getAttribute("jid")),
                            item.getAttribute("name"),
                            SubscriptionType.valueOf(item.getAttribute("subscription").toUpperCase()),
                            AskSubscriptionType.NOT_SET));
                } else {
                    stored.put(jid, toVysper(item));
                }
            }
        }

        XMPPServer server = new XMPPServer(root.getAttribute("domain"));
        server.setStorageProviderRegistry(registry);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(port);
        server.addEndpoint(endpoint);
        server.setTLSCertificateInfo(new File("stubs/host/data/xmpp.jks"), "changeit");
        server.start();
        Field field = TCPEndpoint.class.getDeclaredField("acceptor");
        field.setAccessible(true);
        SocketAcceptor acceptor = (SocketAcceptor) field.get(endpoint);
        // Vysper 0.7 takes a write for a stream opener from a flag its threads race on, so now and then
        // a stanza went out as an unclosed opener: here the element itself decides.
        acceptor.getFilterChain().addLast("opener", new IoFilterAdapter() {
            public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
                Stanza stanza = withLegacyDelay(((StanzaWriteInfo) request.getMessage()).getStanza());
                next.filterWrite(session, new DefaultWriteRequest(new StanzaWriteInfo(stanza,
                        stanza.getName().equals("stream")), request.getFuture(), request.getDestination()));
            }
        });
        // Vysper hands stanzas on through a pool of threads, so a room's history could arrive out of
        // order; one thread keeps each stanza in the order it was sent, as servers do.
        field = StanzaRelayBroker.class.getDeclaredField("internalRelay");
        field.setAccessible(true);
        Object relay = field.get(server.getServerRuntimeContext().getStanzaRelay());
        field = DeliveringInternalInboundStanzaRelay.class.getDeclaredField("executor");
        field.setAccessible(true);
        field.set(relay, Executors.newSingleThreadExecutor());
        server.addModule(stored);
        Conference conference = new Conference("Rooms");
        server.addModule(new MUCModule(root.getAttribute("muc"), conference));
        for (Element room : children(root, "room")) {
            conference.createRoom(EntityImpl.parse(room.getAttribute("jid")), room.getAttribute("name"),
                    RoomType.Public, RoomType.Open, RoomType.Persistent);
        }
        System.out.println("listening on " + acceptor.getLocalAddress().getPort());
    }

    /**
     * Vysper stamps replayed room history with urn:xmpp:delay only; servers also stamp it with the
     * older jabber:x:delay (XEP-0091), at the same time, and that is the one the app reads.
     */
    static Stanza withLegacyDelay(Stanza stanza) {
        List<XMLElement> delays = stanza.getInnerElementsNamed("delay", "urn:xmpp:delay");
        if (!stanza.getName().equals("message") || delays == null || delays.isEmpty()) {
            return stanza;
        }
        XMLElement delay = delays.get(0);
        SimpleDateFormat legacy = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        legacy.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = legacy.format(DateTimeProfile.getInstance().fromDateTime(delay.getAttributeValue("stamp")).getTime());
        return StanzaBuilder.createClone(stanza, true, null).startInnerElement("x", "jabber:x:delay")
                .addAttribute("from", delay.getAttributeValue("from")).addAttribute("stamp", stamp)
                .endInnerElement().build();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static XMLElement toVysper(Element e) {
        List<Attribute> attributes = new ArrayList<Attribute>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            if (!map.item(i).getNodeName().startsWith("xmlns")) {
                attributes.add(new Attribute(map.item(i).getNodeName(), map.item(i).getNodeValue()));
            }
        }
        List<XMLFragment> inner = new ArrayList<XMLFragment>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) {
                inner.add(toVysper((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty()) {
                inner.add(new XMLText(n.getNodeValue()));
            }
        }
        return new XMLElement(e.getNamespaceURI(), e.getLocalName(), null, attributes, inner);
    }
}
