package com.briretro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ScriptPanel;

public final class ScriptRunner extends Thread implements Runnable {

	int	intVars[];
	int	scriptStarts[];
	byte	code[];

	int	maxScripts = 255;
	boolean	debug = false;
	int	scriptState[];
	int	scriptIds[];
	int	scriptPos[];
	int	scriptWaitCmd[];
	int	localVars[];
	byte	scriptMode[];
	byte	cmdArgs[];
	int	maxCmds = 255;
	int	cmdState[];
	int	cmdArg[];
	int	cmdScript[];
	int	cmdArgCount[];
	byte	cmdBuffers[][];
	int	currentCmd;
	int	skipOffsets[];
	int	jumpTable[];
	int	skipPtrs[];

	boolean		autoRun = true;
	boolean		needStart = true;
	boolean		running = false;
	public final void	setDebug(boolean flag) {
		debug = flag; 
	}

	String		scriptNames[];
	String		strings[];

	static int	runningCount = 0;

	int		argCount;

	ScriptPanel	host;

	public ScriptRunner(ScriptPanel scriptpanel, boolean flag, int i, int j) {
		maxScripts = i;
		maxCmds = j;
	
		scriptState = new int[maxScripts];
		scriptIds = new int[maxScripts];
		scriptPos = new int[maxScripts];
		scriptWaitCmd = new int[maxScripts];
		scriptMode = new byte[maxScripts];
		// 30 local variables per script slot
		localVars = new int[maxScripts * 30];
		skipPtrs = new int[maxScripts];
		cmdArgs = new byte[64];
		cmdState = new int[maxCmds];
		cmdArg = new int[maxCmds];
		cmdScript = new int[maxCmds];
		cmdArgCount = new int[maxCmds];
		cmdBuffers = new byte[maxCmds][64];
		host = scriptpanel;
		autoRun = flag;
		needStart = true;
	}

	private synchronized void wakeOrStart() {
		if(!autoRun) {
			if(needStart) {
				needStart = false;
				start();
				System.out.println("线程启动");
			} else {
				notify();
			}
			if(debug) {
				System.out.println("唤醒线程");
			}
		}
	}

	public final void release() {
		if(intVars != null) {
			intVars = null;
		}
		if(scriptStarts != null) {
			scriptStarts = null;
		}
		if(code != null) {
			code = null;
		}
		if(scriptState != null) {
			scriptState = null;
		}
		if(scriptIds != null) {
			scriptIds = null;
		}
		if(scriptPos != null) {
			scriptPos = null;
		}
		if(scriptWaitCmd != null) {
			scriptWaitCmd = null;
		}
		if(localVars != null) {
			localVars = null;
		}
		if(scriptMode != null) {
			scriptMode = null;
		}
		if(cmdArgs != null) {
			cmdArgs = null;
		}
		if(cmdState != null) {
			cmdState = null;
		}
		if(cmdArg != null) {
			cmdArg = null;
		}
		if(cmdScript != null) {
			cmdScript = null;
		}
		if(cmdArgCount != null) {
			cmdArgCount = null;
		}
		for(int i = 0; i < maxCmds; i++) {
			if(cmdBuffers[i] != null) {
				cmdBuffers[i] = null;
			}
		}

		if(cmdBuffers != null) {
			cmdBuffers = null;
		}

		if(strings != null) {
			for(int i = 0; i < strings.length; i++) {
				if(strings[i] != null) {
					strings[i] = null;
				}
			}

			strings = null;
		}
		if(scriptNames != null) {
			for(int i = 0; i < scriptNames.length; i++) {
				if(scriptNames[i] != null) {
					scriptNames[i] = null;
				}
			}

			scriptNames = null;
		}
		if(skipOffsets != null) {
			skipOffsets = null;
		}

		if(jumpTable != null) {
			jumpTable = null;
		}
		if(skipPtrs != null) {
			skipPtrs = null;
		}

		System.gc();
		System.out.println("释放所有脚本资源");
	}

	public final synchronized void shutdown() {
		running = false;
		if(!autoRun) {
			
			if(needStart) {
				release();
			} else {
				notify();
			}
		} else {
			release();
		}
	}

	public final synchronized void restart() {
		running = true;
		runningCount = 0;
		needStart = !isAlive();
	}

	
	public final void loadScriptNames(String path) throws IOException {
		scriptNames = LineReader.readLines(path);
	}

	public final void loadStrings(String path) throws IOException {
		strings = LineReader.readLines(path);
	}

	public final String getString(int i) {
		return strings[i];
	}

	public final void loadCode(String path) throws IOException {
		InputStream nis = getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(nis);

		byte b = 0;

		// i counts the header bytes up to the end of the class start table
		int i = 0;
		int j = 0;
		b = dis.readByte();
		i += 1;
		if(debug) {
			System.out.println("globalvalue:" + b);
		}
		intVars = new int[b];
		
		j = dis.readInt();
		i += 4;
		if(debug) {
			System.out.println("class count:" + j);
		}
		scriptStarts = new int[j];

		for(int i1 = 0; i1 < j; i1++) {
			scriptStarts[i1] = dis.readInt();
			i += 4;
		}

		skipOffsets = new int[j];
		skipOffsets[0] = 0;

		for(int j1 = 0; j1 < j; j1++) {
			if(j1 != j - 1) {
				skipOffsets[j1 + 1] = dis.readInt();
			} else {
				dis.readInt();
			}
			if(debug) {
				System.out.println("classSkipOff:[" + j1 + "]="
					+ skipOffsets[j1]);
			}
		}

		int k1 = dis.readInt();

		if(debug) {
			System.out.println("count:" + k1);
		}
		jumpTable = new int[k1];
		for(int j2 = 0; j2 < k1; j2++) {
			jumpTable[j2] = dis.readInt();
			if(debug) {
				System.out.println("  " + jumpTable[j2]);
			}
		}

		int l1 = dis.readInt();
		if(debug) {
			System.out.println("available:" + i + " " + l1 + " "
				+ dis.available());
		}
		code = new byte[l1];

		dis.readFully(code, 0, l1);
		nis.close();
	}

	public final synchronized void startScript(int i, byte mode) {
		for(int i1 = 0; i1 < maxScripts; i1++) {
			if(scriptState[i1] != 0) {
				continue;
			}
			scriptIds[i1] = i;
			scriptPos[i1] = scriptStarts[i];
			scriptState[i1] = 1;
			skipPtrs[i1] = skipOffsets[i];
			if(debug) {
				System.out.println("classSkipOff:[" + i + "]="+ skipOffsets[i]);
			}
			if(debug) {
				System.out.println("SkipPtr:[" + i1 + "]="+ skipPtrs[i1]);
			}
			if(debug) {
				System.out.println("t:5");
			}
			runningCount++;
			
			// 300 marks a script that has no caller waiting on it
			scriptWaitCmd[i1] = 300;
			
			scriptMode[i1] = 0;

			if(debug) {
				System.out.println(i1 + " " + i + " " + scriptMode[i1]+ " addScript runing_count++");}
			if(mode == 1) {
				
				scriptMode[i1] = mode;
				
				runScript(i1); 
				if(debug){System.out.println("run now " + i1);}
			scriptState[i1] = 0;
			return;
			}
			if(mode == 0) {
				wakeOrStart();
			}
			return;
		}
		System.out.println("脚本可运行数已满");
	}
	
	public final int indexOfName(String s) {
		for(int i = 0; i < scriptNames.length; i++) {
			if(s.equals(scriptNames[i])) {
				return i;
			}
		}
		return -1;
	}

	public final void addScript2(int i) {
		if(debug) {
			System.out.println("addScript: " + i);
		}
		startScript(i, (byte) 0);
	}

	public final void show(String astr) {
		int i;
		if((i = indexOfName(astr)) != -1) {
			addScript2(i);
		} else {
			System.out.println("error addScript(String astr) " + astr);
		}
	}

	public final int readIntParam(int id) {
		int aid = id;
		int tmp = 0;

		try {
			aid = aid * 4;

			tmp = ((cmdBuffers[currentCmd][aid] & 0xff) << 24)
				| ((cmdBuffers[currentCmd][aid + 1] & 0xff) << 16)
				| ((cmdBuffers[currentCmd][aid + 2] & 0xff) << 8)
				| (cmdBuffers[currentCmd][aid + 3] & 0xff);

		} catch(Exception exception) {
			exception.printStackTrace();
			System.out.println("error getPareAtIndex aid:" + aid + " tmp:" + tmp);
			exception.printStackTrace();
		}
		return tmp;
	}

	private void runScript(int i) {
		byte b = 0;
		byte b1 = 0;
		byte b2 = 0;
		int i1 = 0;
		int j1 = 0;
		int k1 = 0;

		try {
			do {

				k1 = readByte2(i);
				b = (byte) k1;
				if(debug) {
					System.out.println("tcmd " + k1);
				}
				if(k1 == -1) {
					
					if(scriptWaitCmd[i] != 300) {
						scriptState[scriptWaitCmd[i]] = 1;
						
						runningCount++;
						if(debug) {
							System.out.println(
								"finish call runing_count++");
						}
					}
					
					endScript(i);
					break;
				}

				if(k1 == 5) {
					b1 = (byte) readByte2(i);

					if(debug) {
						System.out.println("保留字" + b1);
					}
					if(b1 == 21) {
						break;
					}
					if(b1 == 20) {
						skipPtrs[i]++;
						continue;
					}
					if(b1 == 19) {
						j1 = readInt(i);
						scriptPos[i] = j1;
						continue;
					}
					if(b1 == 11) {
						if(debug) {
							System.out.println("赋值");
						}
						j1 = readByte2(i);
						b2 = readByte2(i);

						if(j1 == 1) {
							intVars[b2] = readOperand(i);
						} else if(j1 == 2) {
							localVars[b2 + i * 30] = readOperand(i);
						}
						continue;
					}
					if(b1 == 18) {
						if(debug) {
							System.out.println("取值");
						}
						j1 = readByte2(i);
						b2 = readByte2(i);
						i1 = readByte2(i);
						i1 = readExtArgs(i);

						if(j1 == 1) {
							intVars[b2] = host.getStatus(i1);
						} else
						if(j1 == 2) {
							localVars[b2 + i * 30] = host.getStatus(i1);
						}
						continue;
					}
					if(b1 == 5) {
						if(debug) {
							System.out.println("if");
						}
						if(evalCondition(i)) {
							j1 = readInt(i);
						} else {
							j1 = readInt(i);
							scriptPos[i] = j1;
						}
						continue;
					}
					if(b1 == 6) {
						if(debug) {
							System.out.println("else");
						}
						j1 = readInt(i);
						scriptPos[i] = j1;
						continue;
					}
					if(b1 == 7) {
						if(debug) {
							System.out.println("while");
						}
						if(evalCondition(i)) {
							j1 = readInt(i);
						} else {
							j1 = readInt(i);
							scriptPos[i] = j1;
						}
						continue;
					}
					if(b1 == 8) {
						if(debug) {
							System.out.println("continue");
						}
						j1 = readInt(i);
						scriptPos[i] = j1;
						continue;
					}
					if(b1 == 9) {
						if(debug) {
							System.out.println("break");
						}
						j1 = readInt(i);
						scriptPos[i] = j1;
						continue;
					}
					if(b1 == 10) {
						if(debug) {
							System.out.println("call runing_count--");
						}
						j1 = readByte2(i);
						scriptState[i] = 2;
						
						runningCount--;
						startScriptAt(j1, i);
						break;
					}
					continue;
				}
				if(k1 == 4) {
					if(debug) {
						System.out.println("扩展命令");
					}
					j1 = readExtArgs(i);
					if(j1 < 0) {
						j1 += 256;
					}

					if(debug) {
						System.out.println("扩展命令 " + i + " " + j1 + " " + scriptMode[i]);
					}
					if(scriptMode[i] == 0) {
						sendCommand(i, j1);
						break;
					}
					if(scriptMode[i] == 1) {
						runCommandNow(i, j1);
					}
				}
			} while(true);
		} catch(Exception exception) {
			exception.printStackTrace();
			System.out.println("error explainScript " + b + " " + b1 + " " + j1 + " " +b2 + " " + i1);
		}
	}

	public final synchronized void run() {
		try {
			while(running) {
				for(int i = 0; i < maxScripts; i++) {
					if(scriptState[i] == 0
						|| scriptState[i] == 2) {
						continue;
					}
					if(scriptState[i] == 1) {
						runScript(i);
					}
				}

				if(runningCount == 0) {
					if(debug) {
						System.out.println("线程暂停");
					}
					if(autoRun) {
						break;
					}
					try {
						wait();
					} catch(InterruptedException interruptedexception) {
						System.out.println("error 线程暂停");
					}
				}
			}
		} catch(Exception exception1) {
			exception1.printStackTrace();
			System.out.println("error in script");
		}

		if(!running && !autoRun) {
			release();
		}
	}

	// big-endian int from four bytes
	private int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
		return ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
	}

	private void startScriptAt(int i, int j) {
		for(int i1 = 0; i1 < maxScripts; i1++) {
			if(scriptState[i1] != 0) {
				continue;
			}
			scriptIds[i1] = i;
			scriptPos[i1] = scriptStarts[i];
			scriptState[i1] = 1;
			skipPtrs[i1] = skipOffsets[i];
			scriptMode[i1] = 0;
			
			runningCount++;
			if(debug) {
				System.out.println("addScriptEx runing_count++");
			}
			
			scriptWaitCmd[i1] = j;
			return;
		}
	}

	private void endScript(int i) {
		scriptState[i] = 0;
		
		runningCount--;
		if(debug) {
			System.out.println("endScript runing_count--;");
		}
	}

	private int readOperand(int i) {
		byte b1 = (byte) readByte2(i);
		int i1 = 0;
		if(b1 == 1) {
			int j1 = readByte2(i);
			i1 = intVars[j1];
		} else if(b1 == 2) {
			int k1 = readByte2(i);
			i1 = localVars[k1 + 30 * i];
		} else if(b1 == 6) {
			i1 = readInt(i);
		}
		return i1;
	}

	private boolean evalCondition(int i) {
		byte b1 = (byte) readByte2(i);
		int i1 = readOperand(i);
		int j1 = readOperand(i);
		switch(b1) {
		case 12: 
			if(i1 > j1) {
				return true;
			} else {
				return false;
			}

		case 13: 
			if(i1 < j1) {
				return true;
			} else {
				return false;
			}

		case 14: 
			if(i1 >= j1) {
				return true;
			} else {
				return false;
			}

		case 15: 
			if(i1 <= j1) {
				return true;
			} else {
				return false;
			}

		case 16: 
			if(i1 == j1) {
				return true;
			} else {
				return false;
			}

		case 17: 
			if(i1 != j1) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private int readExtArgs(int i) {
		byte b1 = (byte) readByte2(i);
		argCount = readInt(i);
		for(int i1 = 0; i1 < argCount; i1++) {
			cmdArgs[i1] = (byte) readByte2(i);
		}

		return b1;
	}

	private int readInt(int i) {
		int j = bytesToInt(code[scriptPos[i]], code[scriptPos[i] + 1],
			code[scriptPos[i] + 2], code[scriptPos[i] + 3]);

		scriptPos[i] += 4;
		return j;
	}

	private byte readByte2(int i) {
		byte byte0 = (byte) code[scriptPos[i]];
		scriptPos[i]++;
		return byte0;
	}

	private void sendCommand(int i, int j) {
		String s = "";
		for(int k = 0; k < maxCmds; k++) {
			if(cmdState[k] != 0) {
				continue;
			}
			scriptState[i] = 2;
			
			if(debug) {
				System.out.println("SendCmd runing_count--");
			}
			
			runningCount--;
			cmdScript[k] = i;
			cmdArg[k] = j;
			cmdArgCount[k] = argCount;
			for(int l = 0; l < argCount; l++) {
				cmdBuffers[k][l] = (byte) cmdArgs[l];
				s = s + cmdArgs[l];
			}
			cmdState[k] = 1;
			return;
		}
	}

	final synchronized void finishCommand(int i) {
		int j = cmdScript[i];
		cmdState[i] = 0;
		scriptState[j] = 1;
		
		runningCount++;
		if(debug) {
			System.out.println("finish cmd runing_count++");
		}

		wakeOrStart();
	}

	public final void update() {
		if(autoRun && runningCount > 0) {
			run();
		}
		for(int i = 0; i < maxCmds; i++) {
			if(cmdState[i] == 0
				|| cmdState[i] == 2) {
				continue;
			}
			if(cmdState[i] == 1 || cmdState[i] == 3) {
				currentCmd = i;
				int j = cmdArg[i];
				if(j < 0) {
					j += 256;
				}
				if(host.handleCommand(j)) {
					if(cmdState[i] == 3) {
						if(debug) {
							System.out.println("skip");
							System.out.println("i:" + i);
							System.out.println("SkipPtr:" + skipPtrs[cmdScript[i]]);
							System.out.println("SkipOff:" + jumpTable[skipPtrs[cmdScript[i]]]);
						}
						scriptPos[cmdScript[i]] = jumpTable[skipPtrs[cmdScript[i]]];
						skipPtrs[cmdScript[i]]++;
						
					}
					finishCommand(i);
				}
			}
		}
	}

	private void runCommandNow(int i, int j) {
		String s = "";
		for(int k = 0; k < maxCmds; k++) {
			if(cmdState[k] != 0) {
				continue;
			}
			if(debug) {
				System.out.println();
			}
			scriptState[i] = 2;

			cmdScript[k] = i;
			cmdArg[k] = j;
			cmdArgCount[k] = argCount;
			for(int l = 0; l < argCount; l++) {
				cmdBuffers[k][l] = (byte) cmdArgs[l];
				s = s + cmdArgs[l];
			}
			cmdState[k] = 1;
			currentCmd = k;
			host.handleCommand(j);
			cmdState[k] = 0;
			scriptState[i] = 1;
			return;
		}
	}
}
