/*
 * Serves the data sets over FTP on the loopback address. The constructor builds an Apache
 * FtpServer with one listener, and a user manager that knows only the host's single user. It adds
 * a file system view that maps each requested name through Datasets.resolve to a path, and a SITE
 * handler. It then starts the server and reads back the bound port. Every DatasetFile lists as
 * empty.
 */
package mfc.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Part of the z/OS host stand-in: the host's FTP server (Apache FtpServer) over the data sets,
 * named as TSO names them: 'A.B' as it is, A.B under the user's prefix, A.B(MEM) a member.
 */
public class HostFtp {

	private final FtpServer server;
	private final int port;

	public HostFtp(HostStub host, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		DataConnectionConfigurationFactory dataConn = new DataConnectionConfigurationFactory();
		dataConn.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(dataConn.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new AbstractUserManager() {
			public User getUserByName(String name) {
				if (!name.equalsIgnoreCase(host.user)) return null;
				BaseUser u = new BaseUser();
				u.setName(name.toUpperCase());
				u.setHomeDirectory(host.data.dir.toString());
				u.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
				return u;
			}

			public String[] getAllUserNames() {
				return new String[] {host.user};
			}

			public void delete(String name) {
			}

			public void save(User user) {
			}

			public boolean doesExist(String name) {
				return name.equalsIgnoreCase(host.user);
			}

			public User authenticate(Authentication auth) throws AuthenticationFailedException {
				if (auth instanceof UsernamePasswordAuthentication up && doesExist(up.getUsername())
						&& host.password.equals(up.getPassword()))
					return getUserByName(up.getUsername());
				throw new AuthenticationFailedException("Authentication failed");
			}
		});
		factory.setFileSystem(user -> new DatasetView(host, user.getName()));
		CommandFactoryFactory commands = new CommandFactoryFactory();
		// SITE ignores its parameters and changes nothing, replying 200; the z/OS FTP server
		// applies them, for example RECFM or LRECL.
		commands.addCommand("SITE", new AbstractCommand() {
			public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
				session.resetState();
				session.write(new DefaultFtpReply(200, "SITE command was accepted"));
			}
		});
		factory.setCommandFactory(commands.createCommandFactory());
		server = factory.createServer();
		server.start();
		this.port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}

	public int port() {
		return port;
	}

	public void stop() {
		server.stop();
	}

	/** The data sets as one flat file system. */
	static class DatasetView implements FileSystemView {
		private final HostStub host;
		private final String user;

		DatasetView(HostStub host, String user) {
			this.host = host;
			this.user = user;
		}

		public FtpFile getHomeDirectory() {
			return new DatasetFile(host, "'" + user + "'", user);
		}

		public FtpFile getWorkingDirectory() {
			return getHomeDirectory();
		}

		public boolean changeWorkingDirectory(String dir) {
			return false;
		}

		public FtpFile getFile(String name) {
			return new DatasetFile(host, name, Datasets.resolve(name, user));
		}

		public boolean isRandomAccessible() {
			return false;
		}

		public void dispose() {
		}
	}

	/** One data set or member. */
	static class DatasetFile implements FtpFile {
		private final HostStub host;
		private final String name, dsn;
		private final Path path;

		DatasetFile(HostStub host, String name, String dsn) {
			this.host = host;
			this.name = name;
			this.dsn = dsn;
			this.path = host.data.path(dsn);
		}

		public String getAbsolutePath() {
			return "'" + dsn + "'";
		}

		public String getName() {
			return name;
		}

		public boolean isHidden() {
			return false;
		}

		public boolean isDirectory() {
			return Files.isDirectory(path);
		}

		public boolean isFile() {
			return Files.isRegularFile(path);
		}

		public boolean doesExist() {
			return Files.exists(path);
		}

		public boolean isReadable() {
			return doesExist();
		}

		public boolean isWritable() {
			return !isDirectory();
		}

		public boolean isRemovable() {
			return doesExist();
		}

		public String getOwnerName() {
			return host.user;
		}

		public String getGroupName() {
			return host.user;
		}

		public int getLinkCount() {
			return 1;
		}

		public long getLastModified() {
			return path.toFile().lastModified();
		}

		public boolean setLastModified(long time) {
			return path.toFile().setLastModified(time);
		}

		public long getSize() {
			return path.toFile().length();
		}

		public Object getPhysicalFile() {
			return path.toFile();
		}

		public boolean mkdir() {
			return path.toFile().mkdir();
		}

		public boolean delete() {
			return path.toFile().delete();
		}

		public boolean move(FtpFile destination) {
			return path.toFile().renameTo((java.io.File) destination.getPhysicalFile());
		}

		public List<? extends FtpFile> listFiles() {
			return List.of();
		}

		public OutputStream createOutputStream(long offset) throws IOException {
			// The offset is ignored, so every upload rewrites the file from the start, unlike
			// Apache's native files, which write from the offset.
			return Files.newOutputStream(path);
		}

		public InputStream createInputStream(long offset) throws IOException {
			InputStream in = Files.newInputStream(path);
			in.skip(offset);
			return in;
		}
	}
}
