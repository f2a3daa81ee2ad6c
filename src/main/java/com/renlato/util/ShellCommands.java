/*
 * Windows shell helpers. Each one starts a child process, reads its output line by line and
 * derives a result from the text. The H2 and h4lj service scripts run through runBatchFile, which
 * on failure logs the error, shuts down MainController's executor and asks JavaFX to exit. Most
 * methods swallow I/O and interrupt errors and return a default; runServiceCommand rethrows them
 * instead.
 */
package com.renlato.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.apache.log4j.Logger;

import com.renlato.AppConfig;
import com.renlato.MainController;

public class ShellCommands {
	static Logger logger = Logger.getLogger(ShellCommands.class);

	//单线程线程池
	public static ExecutorService executor=Executors.newSingleThreadExecutor();
	/**
	 * Runs tasklist filtered on the image name. It returns true at the first output line
	 * containing serviceName, and false when no line does or the command fails.
	 */
	public static boolean isProcessRunning(String serviceName) {
		BufferedReader reader = null;
		try {
			Process p = Runtime.getRuntime().exec(
					"tasklist /FI \"IMAGENAME eq " + serviceName + "\"");
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains(serviceName)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the number found on the last output line that contains STATE or 失败. It returns -100
	 * when no such line is read, including when an I/O error or interrupt stops the reading early.
	 */
	public static int runCmdForStatusCode(String command) {
		Process p = null;
		BufferedReader reader = null;
		int stateCode = -100;
		try {
			p = new ProcessBuilder("cmd.exe", "/c", command)
					.redirectErrorStream(true).start();
			// Decoding as GBK lets the Chinese text match. Merged stderr means one loop drains
			// everything.
			reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				System.out.println(">" + line);
				if (line != null) {
					if (line.contains("STATE") || line.contains("失败")) {
						// Every non-digit is stripped and the remaining digits are joined: "STATE
						// : 4 RUNNING" gives 4, and "失败 1060:" gives 1060. A matching line with no
						// digits makes Integer.valueOf throw an uncaught NumberFormatException.
						Pattern p_Integer = Pattern.compile("[^0-9]");
						String str = p_Integer.matcher(line).replaceAll("")
								.trim();
						stateCode = Integer.valueOf(str);
					}
				}
			}
			p.waitFor();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		} finally {
			try {
				if (p.exitValue() != 0) {
					p.destroy();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return stateCode;
	}
	/**
	 * Returns the text after the volume serial marker on the first line that contains it, or null
	 * if no line does. The output after the first match is read to its end, so that the command
	 * never blocks on a full pipe.
	 */
	public static String readVolumeSerial(String command) {
		Process p = null;
		BufferedReader reader = null;
		String volumeSerial = null;
		try {
			p = new ProcessBuilder("cmd.exe", "/c", command)
					.redirectErrorStream(true).start();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
			String line = null;
			while ((line = reader.readLine()) != null) {				
				if (line.indexOf("卷的序列号是 ") != -1) {
					// For a line ending "卷的序列号是 1A2B-3C4D", the substring starts just past the
					// marker and its trailing space, giving "1A2B-3C4D".
					volumeSerial = line.substring(line.indexOf("卷的序列号是 ")+"卷的序列号是 ".length(), line.length());
					break;
				}
			}
			while (reader.readLine() != null) {
			}
			p.waitFor();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		} finally {
			try {
				if (p.exitValue() != 0) {
					p.destroy();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return volumeSerial;
	}

	/**
	 * 运行CMD命令，并根据命令的返回状态码判断命令是否执行正确
	 * 
	 * @param command
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ExecutionException 
	 * @throws IllegalThreadStateException 
	 */
	public static void runServiceCommand(String command) throws IOException,
			InterruptedException, ExecutionException,
			IllegalThreadStateException {
		Process p = null;
		BufferedReader reader = null;
		try {
			p = new ProcessBuilder("cmd.exe", "/c", command)
					.redirectErrorStream(true).start();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
			String line = null;
			// Only a parsed 1056 or 1060 changes the outcome; other codes are recorded and reading
			// continues.
			int stateCode = 0;
			while ((line = reader.readLine()) != null) {
				System.out.println(">" + line);
				if (line != null) {
					if (line.contains("STATE") || line.contains("失败")) {
						Pattern p_Integer = Pattern.compile("[^0-9]");
						String str = p_Integer.matcher(line).replaceAll("")
								.trim();
						stateCode = Integer.valueOf(str);						
						if (stateCode == 1056 || stateCode == 1060) {
							// An early return still passes through finally. If the process has not
							// exited within 8 seconds, exitValue throws
							// IllegalThreadStateException, and the caller gets that exception
							// instead of a normal return.
							p.waitFor(8,TimeUnit.SECONDS);
							return;
						}
					} else if (line != null) {
						// Lines without STATE or 失败 also end the command as a success when they
						// contain RUNNING or the service-already-exists message.
						if (line.contains("RUNNING")||line.contains("指定的服务已存在")) {
							p.waitFor(8,TimeUnit.SECONDS);
							return;
						}
					}
				}
			}
			// The process gets at most 8 seconds. If it is still running, exitValue in the finally
			// block throws IllegalThreadStateException, and the process is destroyed and its reader
			// closed before that goes to the caller.
			p.waitFor(8,TimeUnit.SECONDS);
		} catch (IOException e) {
			throw e;
		} catch (InterruptedException e) {
			throw e;
		} finally {
			try {
				if (p.exitValue() != 0) {
					p.destroy();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				throw e;
			} catch(IllegalThreadStateException e){
				p.destroy();
				if (reader != null) {
					reader.close();
				}
				throw e;
			}
		}
	}	
	/**
	 * Runs the H2 install script, then pauses one second. When the script is missing or fails,
	 * runBatchFile requests exit but this method still returns normally.
	 */
	public static void installH2Service() {
		String serfile = AppConfig.baseDir + File.separator
				+ "package" + File.separator + "h2" + File.separator + "service";
		runBatchFile(serfile + File.separator + "1_install_service.bat");
		FileUtil.pause(1000);
	}

	public static void startH2Service() {
		String serfile = AppConfig.baseDir + File.separator
				+ "package" + File.separator + "h2" + File.separator + "service";
		runBatchFile(serfile + File.separator + "2_start_service.bat");
		FileUtil.pause(1000);
	}

	/**
	 * Works the same way as the H2 methods, using scripts from the h4lj bin folder.
	 */
	public static void installH4ljApp() {
		String serfile = AppConfig.baseDir + File.separator
				+ "package" + File.separator + "h4lj" + File.separator + "bin";
		runBatchFile(serfile + File.separator + "InstallApp-NT.bat");
		FileUtil.pause(1000);
	}

	public static void startH4ljApp() {
		String serfile = AppConfig.baseDir + File.separator
				+ "package" + File.separator + "h4lj" + File.separator + "bin";
		runBatchFile(serfile + File.separator + "StartApp-NT.bat");
		FileUtil.pause(1000);
	}

	/**
	 * A missing script is raised as FileNotFoundException, so it takes the same catch path as a
	 * failed command. Every listed failure, including a NumberFormatException from parsing a code,
	 * is logged, and then the executor is shut down and exit is requested. None of them reaches
	 * the caller.
	 */
	private static void runBatchFile(String path) {
		try {
			File file=new File(path);
			if(!file.exists()){
				throw new FileNotFoundException("not found file");
			}
			ShellCommands.runServiceCommand(path);
			logger.warn(path+"-->ok");
		} catch (IOException | InterruptedException | ExecutionException
				| IllegalThreadStateException | NumberFormatException e) {
			logger.error(path+"-->"+e.getMessage());
			MainController.shutdownExecutor();
			Platform.exit();
		} 
		
	}
	
	/**
	 * 列出指定端口上的进程
	 * @param port
	 */
	public static ArrayList<String> listPortPids(int port){
		BufferedReader reader = null;
		// find matches ":port" anywhere in a line, so other ports that begin with the same digits
		// and remote-address columns can also match; only lines whose local address (the second
		// column) ends in ":port" are kept.
		String command="netstat -ano | find \":"+port+"\"";
		ArrayList<String> pids=new ArrayList<>();
		Process p = null;
		try {
			ProcessBuilder pb=new ProcessBuilder("cmd.exe", "/c",command );
			pb.redirectErrorStream(true);
			p = pb.start();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line=reader.readLine()) != null) {
				System.out.println(">" + line);
				if(line.contains("LISTENING") && line.trim().split("\\s+")[1].endsWith(":"+port)){
					String pid=line.substring(line.indexOf("LISTENING")+9).trim();					
					// A process listening on both IPv4 and IPv6 appears on two lines; this check
					// keeps its PID once, in first-seen order.
					if(!pids.contains(pid)){
						pids.add(pid);
					}
				}
			}
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
		} finally {
			try {
				if (p.exitValue() != 0) {
					p.destroy();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return pids;
	}
	
	/**
	 * Force-ends the given PID with taskkill /f and echoes the output. Nothing is returned: I/O
	 * errors are printed and interrupts are ignored.
	 */
	public static void killProcess(String pid){
		System.out.println("ThreadNumber:"+pid);
		BufferedReader reader = null;
		String command="taskkill /f /pid:"+pid;
		Process p = null;
		try {
			ProcessBuilder pb=new ProcessBuilder("cmd.exe", "/c",command );
			pb.redirectErrorStream(true);
			p = pb.start();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));			
			String line = null;
			while ((line=reader.readLine()) != null) {
				System.out.println(">" + line);
			}			
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
		} finally {
			try {
				if (p.exitValue() != 0) {
					p.destroy();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
	}
	public static void demoInstallService(String[] args)
			throws IOException, InterruptedException, ExecutionException {
		installH2Service();
	}
}
