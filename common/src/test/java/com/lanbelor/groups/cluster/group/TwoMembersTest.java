/*
 * Runs two members of a JGroups back-end group on loopback: a Peer in this JVM and one in a child
 * JVM that runs this class's main from the same class path. Free ports go in as system properties
 * here and as -D options to the child, and both get one hosts list naming both ports. Each Peer
 * turns membership and service events into strings. The test polls these lists, reading the
 * child's through its standard output, to check joining, an echo call-back, an error answer for an
 * unknown action, a leave and a rejoin. Closing the child's standard input makes it stop.
 */
package com.lanbelor.groups.cluster.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupCfgUtil;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two members of the back-end group, this JVM and a child JVM, on loopback at free ports.
 */
public class TwoMembersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void membersSeeEachOtherAndAnswerMessages() throws Exception {
		File cfgDir = tmp.newFolder("groups");
		// The group configuration is copied from the class path into a temporary folder so that
		// the cfgDir property below can name it.
		try (InputStream in = getClass().getResourceAsStream("/groups/SpiritBackend.xml")) {
			Files.copy(in, new File(cfgDir, "SpiritBackend.xml").toPath());
		}
		int p1 = freePort(), p2 = freePort();
		String hosts = "127.0.0.1[" + p1 + "],127.0.0.1[" + p2 + "]";
		System.setProperty("lanbelor.groups.cfgDir", cfgDir.getPath());
		System.setProperty("lanbelor.groups.backend.port", "" + p1);
		System.setProperty("lanbelor.groups.backend.hosts", hosts);

		Peer a = new Peer("a");
		a.serviceStart();
		// Before the child joins, a is the only member, so the cluster counts as unused.
		assertFalse("alone", a.isClusterUsed());

		// The child runs main with the second port and shares stderr; its stdout is read below as
		// its event list.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
		        System.getProperty("java.class.path"), "-Dlanbelor.groups.cfgDir=" + cfgDir,
		        "-Dlanbelor.groups.backend.port=" + p2, "-Dlanbelor.groups.backend.hosts=" + hosts,
		        TwoMembersTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		List<String> childEvents = new CopyOnWriteArrayList<String>();
		// Lines are gathered on their own thread so awaiting never blocks on the pipe; the list is
		// copy-on-write because await iterates it while this thread appends.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
				for (String l; (l = r.readLine()) != null;)
					childEvents.add(l);
			} catch (Exception e) {
			}
		});
		reader.start();
		try {
			// The child's event "addr <address>" gives its group address; substring(5) drops the
			// five-character "addr " prefix.
			String childAddr = await(childEvents, "addr ").substring(5);
			String aAddr = a.getGroup().getLocalAddress().toString();
			// Each side must see the other join, and a must see the child's service start, before
			// a counts the cluster as used.
			await(a.events, "new " + childAddr);
			await(a.events, "start child");
			await(childEvents, "new " + aAddr);
			assertTrue(a.isClusterUsed());
			// The child is the only foreign member, so index 0 is the child.
			Address childAddress = a.getGroup().getForeignMembers().get(0);

			// the call-back runs in the child and its answer comes back
			SMessage msg = GroupUtil.emptyMsg(a.echo);
			// The payload is Java-serialized; the echo call-back decodes it with the serializer
			// named in the message header.
			msg.setBuffer(ObjSerializer.instnace().toByteArr("hello", ObjSerializer.SERIALIZER_JAVA));
			Rsp<?> rsp = a.getGroup().sendMsgToOne(childAddress, msg, new MessageCast(2, 10000));
			assertFalse(GroupUtil.getErrorStr(rsp), GroupUtil.isErrorRsp(rsp));
			// The reply carries the child's process id, which shows that the call-back ran in the
			// child.
			assertEquals("hello from " + child.pid(), ((MessageRsp) rsp.getValue()).getRspObj());

			// an action the child does not have comes back as an error answer
			RspList<?> rspList = a.getGroup().sendMsg(a.getGroup().getForeignMembers(), GroupUtil.emptyMsg(a.onlyHere),
			        new MessageCast(2, 10000));
			// The action's handler is named per instance, "TestOnlyHerea" here, while the child
			// registered only "TestOnlyHerechild", so the child answers with an error, still one
			// answer from the one foreign member.
			assertEquals(1, GroupUtil.splitRspList(rspList, false).size());
			assertTrue(GroupUtil.getErrorStr(rspList.get(childAddress)).contains("no action"));

			// a leaves: the child sees it, and is alone
			a.serviceStop();
			// The child should see a's service stop, and then the loss, with used=false since it
			// is alone again.
			await(childEvents, "stop a");
			await(childEvents, "lost " + aAddr + " used=false");

			// a joins again, then the child leaves
			Peer a2 = new Peer("a2");
			a2.serviceStart();
			await(childEvents, "start a2");
			await(childEvents, "new " + a2.getGroup().getLocalAddress());
			// Closing the child's stdin ends the read loop in its main, which then stops its
			// service and exits.
			child.getOutputStream().close();
			await(a2.events, "stop child");
			await(a2.events, "lost " + childAddr);
			assertFalse(a2.isClusterUsed());
			a2.serviceStop();
			// The child exits within 20 seconds only if main reached System.exit.
			assertTrue(child.waitFor(20, TimeUnit.SECONDS));
		} finally {
			// Kills the child even after a failed assertion, so no JVM outlives the test.
			child.destroyForcibly();
		}
	}

	/** Waits for an event that begins with prefix. */
	private static String await(List<String> events, String prefix) throws InterruptedException {
		// Rescans the whole list every 50 ms for up to 20 seconds; events stay in the list, so one
		// that arrived before the call still matches.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (String e : events)
				if (e.startsWith(prefix))
					return e;
		throw new AssertionError("no event " + prefix + " in " + events);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, which is read and then released when the
		// socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The child member: reports what it sees on standard output, stops when its input ends. */
	public static void main(String[] args) throws Exception {
		Peer p = new Peer("child");
		// Only the child prints, since its events reach the test only through stdout.
		p.print = true;
		p.serviceStart();
		// Printed after the start, once the member has a group address, so the test can learn it.
		p.event("addr " + p.getGroup().getLocalAddress());
		// Blocks until the parent closes the pipe; read returns -1 at end of input.
		while (System.in.read() != -1)
			;
		p.serviceStop();
		System.exit(0);
	}

	/**
	 * A group member that turns each callback it gets into an event string for the test to await.
	 */
	static class Peer extends BaseServiceMember {
		final List<String> events = new CopyOnWriteArrayList<String>();
		boolean print = false;
		final HandlerBase handler = new HandlerBase("TestEcho");
		/**
		 * Decodes the buffer with the serializer named in the header and replies with the text
		 * followed by this process's id.
		 */
		final MessageAction echo = new MessageAction(handler, "echo", 3, new CallBack() {
			public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
				Object text = ObjSerializer.instnace().fromByteArr(msg.getBuffer(), header.getUsedSerializer());
				return new MessageRsp(new MessageHeader(header.getAction()), text + " from " + ProcessHandle.current().pid());
			}
		});
		final MessageAction onlyHere;

		Peer(String instance) throws Exception {
			super(new String[] { "NotConfigured", GroupCfgUtil.DefaultGroupCfg_Backend }, "Test", instance);
			// Both JVMs register this handler, so either one can answer echo.
			com.lanbelor.groups.cluster.handler.HandlerRegistry.getInstance().registerHandler(handler);
			HandlerBase local = new HandlerBase("TestOnlyHere" + instance);
			// A handler named per instance makes this action unknown to the other JVM; it reuses
			// echo's call-back.
			onlyHere = new MessageAction(local, "x", 0, echo.getCallBack());
		}

		/**
		 * Synchronized, so that lines printed from group threads do not interleave.
		 */
		synchronized void event(String e) {
			events.add(e);
			if (print) {
				System.out.println(e);
				System.out.flush();
			}
		}

		public void groupViewChanged(Group group) {
		}

		public void newMemeber(Group group, Address addr) {
			event("new " + addr);
		}

		public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {
			// isClusterUsed is read when the loss arrives, so the event shows used=false once the
			// last other member has gone.
			event("lost " + addr + " used=" + isClusterUsed());
		}

		public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {
		}

		public void serviceStart(Group group, Address addr, String serviceType, String serviceInstance,
		        MessageHeader header, Message msg) {
			event("start " + serviceInstance);
		}

		public void serviceStop(Group group, Address addr, PhysicalAddress phAddr, String serviceType,
		        String serviceInstance, MessageHeader header, Message msg) {
			event("stop " + serviceInstance);
		}

		public void serviceNotification(Group group, Address addr, PhysicalAddress phAddr, String serviceType,
		        String serviceInstance, MessageHeader header, Message msg) {
		}
	}

	abstract static class CallBack implements MessageCallBack {
		/**
		 * Turns an exception in the call-back into an error answer for the message's action, which
		 * the sender then sees as an error response.
		 */
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);
		}

		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {
			return null;
		}
	}
}
