import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Faz a parte do navegador para um applet do wfr: cria o applet, entrega os parâmetros da página, chama
 * init() e start(), chama um método público como o script da página faria e imprime o retorno, e então
 * stop() e destroy().
 *
 * Uso: AppletHost classe [NOME=VALOR ...] [método [argumentos ...]]
 */
@SuppressWarnings("removal")
public class AppletHost {

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Map<String, String> parameters = new HashMap<String, String>();
		int i = 1;
		for (; i < args.length && args[i].contains("="); i++)
			parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		URL here = new File(".").getAbsoluteFile().toURI().toURL();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return here; }
			public URL getCodeBase() { return here; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.setSize(400, 300);
		frame.setVisible(true);
		closeMessages();
		int status = 0;
		try {
			applet.init();
			applet.start();
			if (i < args.length)
				System.out.println(call(applet, args[i], Arrays.copyOfRange(args, i + 1, args.length)));
			applet.stop();
			applet.destroy();
		} catch (Throwable e) {
			e.printStackTrace();
			status = 1;
		}
		frame.dispose();
		System.exit(status);
	}

	// Chama o método como o script da página, convertendo cada argumento ao tipo do parâmetro
	private static Object call(Applet applet, String name, String[] args) throws Exception {
		for (Method m : applet.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.length)
				continue;
			Object[] values = new Object[args.length];
			for (int k = 0; k < args.length; k++) {
				Class<?> type = m.getParameterTypes()[k];
				if (type == int.class || type == Integer.class)
					values[k] = Integer.valueOf(args[k]);
				else if (type == boolean.class || type == Boolean.class)
					values[k] = Boolean.valueOf(args[k]);
				else
					values[k] = args[k];
			}
			return m.invoke(applet, values);
		}
		throw new NoSuchMethodException(name);
	}

	// Sem uma pessoa diante da tela, cada mensagem que o applet abre é impressa e fechada
	private static void closeMessages() {
		new Timer(500, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane message) {
					System.out.println(message.getMessage());
					w.dispose();
				}
		}).start();
	}
}
