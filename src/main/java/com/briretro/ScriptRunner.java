/*
 * Interprets compiled script bytecode loaded from a resource, running many script instances in
 * fixed slots and handing their commands to the host panel. loadCode fills the header tables and
 * the code buffer. startScript claims a free slot, and runScript then reads opcodes from that
 * slot's position until the script ends, yields, calls another script or queues a command. Queued
 * commands wait until update passes them to host.handleCommand; finishCommand then makes the
 * script runnable again. With autoRun, update drives run on the caller's thread; otherwise a
 * separate thread runs scripts and waits on this object's monitor when nothing is runnable.
 */
package com.briretro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ScriptPanel;

public final class ScriptRunner extends Thread {

	int	globalVars[];
	int	scriptStarts[];
	byte	code[];

	int	maxScripts = 255;
	boolean	debug = false;
	/**
	 * Per-slot state: 0 free, 1 runnable, 2 waiting on a command or on a called script.
	 */
	int	scriptState[];
	int	scriptIds[];
	/**
	 * Per-slot read position into code; readByte and readInt advance it, and jump keywords
	 * overwrite it.
	 */
	int	scriptPos[];
	int	callerSlot[];
	int	localVars[];
	/**
	 * 1 handles commands inline through runCommandNow; 0 queues them and suspends the script.
	 */
	byte	scriptMode[];
	/**
	 * Argument bytes of the last decoded command, shared by all slots; a command with more than 64
	 * argument bytes throws.
	 */
	byte	cmdArgs[];
	int	maxCmds = 255;
	/**
	 * Per-command state: update offers states 1 and 3 to the host and skips 0 and 2; state 3 also
	 * moves the script to its next jump-table target once handled.
	 */
	int	cmdState[];
	int	cmdId[];
	int	cmdScript[];
	int	cmdArgCount[];
	byte	cmdBuffers[][];
	/**
	 * Command slot that readIntParam reads, set just before each host.handleCommand call.
	 */
	int	currentCmd;
	int	skipOffsets[];
	int	jumpTable[];
	/**
	 * Per-slot cursor into jumpTable, advanced by keyword 20 and by each finished state-3 command.
	 */
	int	skipPtrs[];

	boolean		autoRun = true;
	/**
	 * Stays true until the thread is started, so wakeOrStart calls start only once.
	 */
	boolean		needStart = true;
	/**
	 * run loops only while this is true; it starts false, so restart must be called first.
	 */
	boolean		running = false;
	public final void	setDebug(boolean flag) {
		debug = flag; 
	}

	String		scriptNames[];
	String		strings[];

	/**
	 * Static, so one count is shared by every runner; run waits or returns when it reaches zero.
	 */
	static int	runningCount = 0;

	int		argCount;

	ScriptPanel	host;

	public ScriptRunner(ScriptPanel host, boolean autoRun, int maxScripts, int maxCmds) {
		this.maxScripts = maxScripts;
		this.maxCmds = maxCmds;
	
		scriptState = new int[maxScripts];
		scriptIds = new int[maxScripts];
		scriptPos = new int[maxScripts];
		callerSlot = new int[maxScripts];
		scriptMode = new byte[maxScripts];
		// 30 local variables per script slot
		localVars = new int[maxScripts * 30];
		skipPtrs = new int[maxScripts];
		cmdArgs = new byte[64];
		cmdState = new int[maxCmds];
		cmdId = new int[maxCmds];
		cmdScript = new int[maxCmds];
		cmdArgCount = new int[maxCmds];
		cmdBuffers = new byte[maxCmds][64];
		this.host = host;
		this.autoRun = autoRun;
		needStart = true;
	}

	/**
	 * Acts only without autoRun: the first call starts this thread, later calls wake run from
	 * wait. Being synchronized, it holds the monitor that notify requires.
	 */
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
		if(globalVars != null) {
			globalVars = null;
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
		if(callerSlot != null) {
			callerSlot = null;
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
		if(cmdId != null) {
			cmdId = null;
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

	/**
	 * Without autoRun, a thread that was never started is released here; a started one is notified
	 * so run leaves its wait, exits the loop and releases on its own thread.
	 */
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

	/**
	 * Zeroes the shared runningCount; needStart becomes true when this thread is not alive, so the
	 * next wakeOrStart calls start.
	 */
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

	/**
	 * Layout in order: a global count byte, a script count int, one start offset int per script,
	 * one skip offset int per script, a jump count int and that many ints, then a code length int
	 * and the code bytes.
	 */
	public final void loadCode(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path);
		DataInputStream data = new DataInputStream(in);

		// headerLength counts the header bytes up to the end of the class start table
		int headerLength = 0;
		byte globalCount = data.readByte();
		headerLength += 1;
		if(debug) {
			System.out.println("globalvalue:" + globalCount);
		}
		globalVars = new int[globalCount];
		
		int scriptCount = data.readInt();
		headerLength += 4;
		if(debug) {
			System.out.println("class count:" + scriptCount);
		}
		scriptStarts = new int[scriptCount];

		for(int script = 0; script < scriptCount; script++) {
			scriptStarts[script] = data.readInt();
			headerLength += 4;
		}

		// Entry 0 is fixed at zero, so at least one script is required. The file's first
		// scriptCount-1 skip values fill entries 1 onward, and the last is discarded: with values
		// 4 and 9 for two scripts, skipOffsets is {0, 4}.
		skipOffsets = new int[scriptCount];
		skipOffsets[0] = 0;

		for(int script = 0; script < scriptCount; script++) {
			if(script != scriptCount - 1) {
				skipOffsets[script + 1] = data.readInt();
			} else {
				data.readInt();
			}
			if(debug) {
				System.out.println("classSkipOff:[" + script + "]="
					+ skipOffsets[script]);
			}
		}

		int jumpCount = data.readInt();

		if(debug) {
			System.out.println("count:" + jumpCount);
		}
		jumpTable = new int[jumpCount];
		for(int jump = 0; jump < jumpCount; jump++) {
			jumpTable[jump] = data.readInt();
			if(debug) {
				System.out.println("  " + jumpTable[jump]);
			}
		}

		int codeLength = data.readInt();
		if(debug) {
			System.out.println("available:" + headerLength + " " + codeLength + " "
				+ data.available());
		}
		code = new byte[codeLength];

		data.readFully(code, 0, codeLength);
		in.close();
	}

	/**
	 * When every slot is busy, the script is not started. Mode 1 runs it on the calling thread and
	 * then frees the slot, whether it ended or stopped early. Mode 0 wakes or starts the thread.
	 */
	public final synchronized void startScript(int script, byte mode) {
		for(int slot = 0; slot < maxScripts; slot++) {
			if(scriptState[slot] != 0) {
				continue;
			}
			scriptIds[slot] = script;
			scriptPos[slot] = scriptStarts[script];
			scriptState[slot] = 1;
			skipPtrs[slot] = skipOffsets[script];
			if(debug) {
				System.out.println("classSkipOff:[" + script + "]="+ skipOffsets[script]);
			}
			if(debug) {
				System.out.println("SkipPtr:[" + slot + "]="+ skipPtrs[slot]);
			}
			if(debug) {
				System.out.println("t:5");
			}
			runningCount++;
			
			// 300 marks a script that has no caller waiting on it
			callerSlot[slot] = 300;
			
			scriptMode[slot] = 0;

			if(debug) {
				System.out.println(slot + " " + script + " " + scriptMode[slot]+ " addScript runing_count++");}
			if(mode == 1) {
				
				scriptMode[slot] = mode;
				
				runScript(slot); 
				if(debug){System.out.println("run now " + slot);}
			scriptState[slot] = 0;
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

	public final void addScript(int i) {
		if(debug) {
			System.out.println("addScript: " + i);
		}
		startScript(i, (byte) 0);
	}

	public final void addScriptByName(String name) {
		int i;
		if((i = indexOfName(name)) != -1) {
			addScript(i);
		} else {
			System.out.println("error addScript(String astr) " + name);
		}
	}

	/**
	 * Decodes the id-th big-endian int from the current command's arguments: id 2 reads bytes 8 to
	 * 11. Masking with 0xff stops sign extension. On any failure it prints the error and returns
	 * 0.
	 */
	public final int readIntParam(int id) {
		int offset = id * 4;
		int value = 0;

		try {
			value = ((cmdBuffers[currentCmd][offset] & 0xff) << 24)
				| ((cmdBuffers[currentCmd][offset + 1] & 0xff) << 16)
				| ((cmdBuffers[currentCmd][offset + 2] & 0xff) << 8)
				| (cmdBuffers[currentCmd][offset + 3] & 0xff);

		} catch(Exception exception) {
			exception.printStackTrace();
			System.out.println("error getPareAtIndex aid:" + offset + " tmp:" + value);
			exception.printStackTrace();
		}
		return value;
	}

	/**
	 * Execution resumes from the slot's saved position. Unknown opcodes and keywords are skipped
	 * after their own byte. An exception is printed and ends only this call.
	 */
	private void runScript(int i) {
		byte keyword = 0;
		byte varIndex = 0;
		int statusId = 0;
		int arg = 0;
		int opcode = 0;

		try {
			do {

				opcode = readByte(i);
				if(debug) {
					System.out.println("tcmd " + opcode);
				}
				// -1 is the 0xFF end byte: a waiting caller is made runnable again before this
				// slot is freed.
				if(opcode == -1) {
					
					if(callerSlot[i] != 300) {
						scriptState[callerSlot[i]] = 1;
						
						runningCount++;
						if(debug) {
							System.out.println(
								"finish call runing_count++");
						}
					}
					
					endScript(i);
					break;
				}

				if(opcode == 5) {
					keyword = readByte(i);

					if(debug) {
						System.out.println("保留字" + keyword);
					}
					// Stops this pass but leaves the slot runnable, so run resumes it on its next
					// sweep.
					if(keyword == 21) {
						break;
					}
					if(keyword == 20) {
						skipPtrs[i]++;
						continue;
					}
					if(keyword == 19) {
						arg = readInt(i);
						scriptPos[i] = arg;
						continue;
					}
					if(keyword == 11) {
						if(debug) {
							System.out.println("赋值");
						}
						arg = readByte(i);
						varIndex = readByte(i);

						// Kind 1 stores a global and kind 2 this slot's local; any other kind
						// stores nothing and reads no operand.
						if(arg == 1) {
							globalVars[varIndex] = readOperand(i);
						} else if(arg == 2) {
							localVars[varIndex + i * 30] = readOperand(i);
						}
						continue;
					}
					if(keyword == 18) {
						if(debug) {
							System.out.println("取值");
						}
						arg = readByte(i);
						varIndex = readByte(i);
						statusId = readByte(i);
						// This replaces the status byte just read with the command byte, and also
						// consumes an argument list into cmdArgs.
						statusId = readCommand(i);

						if(arg == 1) {
							globalVars[varIndex] = host.getStatus(statusId);
						} else
						if(arg == 2) {
							localVars[varIndex + i * 30] = host.getStatus(statusId);
						}
						continue;
					}
					if(keyword == 5) {
						if(debug) {
							System.out.println("if");
						}
						// The jump target is always consumed but taken only when the condition is
						// false, so a true condition falls into the body.
						if(evalCondition(i)) {
							arg = readInt(i);
						} else {
							arg = readInt(i);
							scriptPos[i] = arg;
						}
						continue;
					}
					if(keyword == 6) {
						if(debug) {
							System.out.println("else");
						}
						arg = readInt(i);
						scriptPos[i] = arg;
						continue;
					}
					if(keyword == 7) {
						if(debug) {
							System.out.println("while");
						}
						if(evalCondition(i)) {
							arg = readInt(i);
						} else {
							arg = readInt(i);
							scriptPos[i] = arg;
						}
						continue;
					}
					if(keyword == 8) {
						if(debug) {
							System.out.println("continue");
						}
						arg = readInt(i);
						scriptPos[i] = arg;
						continue;
					}
					if(keyword == 9) {
						if(debug) {
							System.out.println("break");
						}
						arg = readInt(i);
						scriptPos[i] = arg;
						continue;
					}
					// Suspends this slot and starts the script numbered by the next byte in a new
					// slot that records this one as caller; that script's end byte resumes this
					// slot.
					if(keyword == 10) {
						if(debug) {
							System.out.println("call runing_count--");
						}
						arg = readByte(i);
						scriptState[i] = 2;
						
						runningCount--;
						callScript(arg, i);
						break;
					}
					continue;
				}
				if(opcode == 4) {
					if(debug) {
						System.out.println("扩展命令");
					}
					// Command ids are signed bytes; adding 256 maps them to 0..255, so -56 becomes
					// 200.
					arg = readCommand(i);
					if(arg < 0) {
						arg += 256;
					}

					if(debug) {
						System.out.println("扩展命令 " + i + " " + arg + " " + scriptMode[i]);
					}
					if(scriptMode[i] == 0) {
						sendCommand(i, arg);
						break;
					}
					if(scriptMode[i] == 1) {
						runCommandNow(i, arg);
					}
				}
			} while(true);
		} catch(Exception exception) {
			exception.printStackTrace();
			System.out.println("error explainScript " + opcode + " " + keyword + " " + arg + " " +varIndex + " " + statusId);
		}
	}

	/**
	 * Sweeps all slots while running is true. Being synchronized, it blocks finishCommand and
	 * startScript during a sweep; wait releases the monitor.
	 */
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

	/**
	 * If no slot is free, nothing starts and the caller, already waiting, stays waiting.
	 */
	private void callScript(int script, int caller) {
		for(int slot = 0; slot < maxScripts; slot++) {
			if(scriptState[slot] != 0) {
				continue;
			}
			scriptIds[slot] = script;
			scriptPos[slot] = scriptStarts[script];
			scriptState[slot] = 1;
			skipPtrs[slot] = skipOffsets[script];
			scriptMode[slot] = 0;
			
			runningCount++;
			if(debug) {
				System.out.println("addScriptEx runing_count++");
			}
			
			callerSlot[slot] = caller;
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

	/**
	 * Reads a kind byte, then its value: 1 a global index, 2 a local index, 6 a literal int. Other
	 * kinds yield 0 and consume only the kind byte.
	 */
	private int readOperand(int i) {
		byte kind = readByte(i);
		int value = 0;
		if(kind == 1) {
			int index = readByte(i);
			value = globalVars[index];
		} else if(kind == 2) {
			int index = readByte(i);
			// Slot 2, index 5 is localVars[65]; indexes must stay in 0..29 to stay within the
			// slot's block.
			value = localVars[index + 30 * i];
		} else if(kind == 6) {
			value = readInt(i);
		}
		return value;
	}

	/**
	 * Operators: 12 >, 13 <, 14 >=, 15 <=, 16 ==, 17 !=. Both operands are consumed first, so an
	 * unknown operator yields false with the stream still aligned.
	 */
	private boolean evalCondition(int i) {
		byte op = readByte(i);
		int left = readOperand(i);
		int right = readOperand(i);
		switch(op) {
		case 12: 
			if(left > right) {
				return true;
			} else {
				return false;
			}

		case 13: 
			if(left < right) {
				return true;
			} else {
				return false;
			}

		case 14: 
			if(left >= right) {
				return true;
			} else {
				return false;
			}

		case 15: 
			if(left <= right) {
				return true;
			} else {
				return false;
			}

		case 16: 
			if(left == right) {
				return true;
			} else {
				return false;
			}

		case 17: 
			if(left != right) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Reads a command byte, an int count and that many bytes into the shared cmdArgs and argCount.
	 */
	private int readCommand(int i) {
		byte command = readByte(i);
		argCount = readInt(i);
		for(int arg = 0; arg < argCount; arg++) {
			cmdArgs[arg] = readByte(i);
		}

		return command;
	}

	private int readInt(int i) {
		int value = bytesToInt(code[scriptPos[i]], code[scriptPos[i] + 1],
			code[scriptPos[i] + 2], code[scriptPos[i] + 3]);

		scriptPos[i] += 4;
		return value;
	}

	private byte readByte(int i) {
		return code[scriptPos[i]++];
	}

	/**
	 * Suspends the script and lowers runningCount. If all command slots are busy, nothing is
	 * queued and the script stays runnable, resuming past the command on the next sweep.
	 */
	private void sendCommand(int i, int j) {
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
			cmdId[k] = j;
			cmdArgCount[k] = argCount;
			for(int l = 0; l < argCount; l++) {
				cmdBuffers[k][l] = cmdArgs[l];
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

	/**
	 * After running scripts in autoRun mode, this offers each pending command to the host. A false
	 * result leaves the command pending for the next update.
	 */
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
				int j = cmdId[i];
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
						// The script resumes at the next jump-table target instead of after the
						// command.
						scriptPos[cmdScript[i]] = jumpTable[skipPtrs[cmdScript[i]]];
						skipPtrs[cmdScript[i]]++;
						
					}
					finishCommand(i);
				}
			}
		}
	}

	/**
	 * Uses a temporary command slot without changing runningCount. The host's result is ignored,
	 * so no state-3 jump applies; with no free command slot, the command is not handled.
	 */
	private void runCommandNow(int i, int j) {
		for(int k = 0; k < maxCmds; k++) {
			if(cmdState[k] != 0) {
				continue;
			}
			if(debug) {
				System.out.println();
			}
			scriptState[i] = 2;

			cmdScript[k] = i;
			cmdId[k] = j;
			cmdArgCount[k] = argCount;
			for(int l = 0; l < argCount; l++) {
				cmdBuffers[k][l] = cmdArgs[l];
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
