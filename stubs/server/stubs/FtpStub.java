/*
 * Stand-in for the company's FTP server: Apache FtpServer on this machine, with the login that the
 * app names and a temporary home folder that receives the CSV files and the photos.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStub {
    private final FtpServer server;
    private final File home;
    private final int port;

    public FtpStub(int port) throws IOException, FtpException {
        home = Files.createTempDirectory("ftp-home").toFile();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(File.createTempFile("ftp-users", ".properties"));
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("<FTP_USER>");
        user.setPassword("<FTP_PASSWORD>");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(userManager);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
        this.port = factory.getListener("default").getPort();
    }

    /** The port that the app's "prowebmobility.ftp.port" setting takes; the host is 127.0.0.1. */
    public int port() {
        return port;
    }

    /** The folder that receives what the app stores. */
    public File home() {
        return home;
    }

    public void stop() {
        server.stop();
    }
}
