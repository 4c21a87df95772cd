/*
 * Turns the recorded takes of one interview into its final answer mp3 on a background thread, then
 * files the takes away and reports an exam status. run first waits until no live merge thread with
 * an earlier timestamp (the number after the last underscore of its name) remains. It then gathers
 * the takes next to the answer path, concatenates two or more with ffmpeg or renames a single
 * take, encrypts the results, moves or copies takes into the tmprecording log folder and sends a
 * status through the manager. Each stage gets three attempts one second apart, and a final failure
 * sets SPKExamManage.previousMergeError and records a ThreadInfo in SPKExamManage.errorThreadInfo.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class MergeFileThread extends Thread {

	/**
	 * Answer path carrying the "##" marker; without "##" in its file name run only logs, and with
	 * "##" removed it is the merged output path.
	 */
	private final String mp3Path;
	/**
	 * File for the same path; its parent directory is searched for takes, and its name without
	 * ".mp3" and "/" forms the errorThreadInfo key.
	 */
	private final File file;
	/**
	 * These identify the examinee and sitting; all go into the ThreadInfo on failure, and all but
	 * interviewId and applyId go into the status sent after success.
	 */
	private final String loginId;
	private final String interviewId;
	private final String curTestSetId;
	private final String applyId;
	private final String year;
	private final String kaiji;
	/**
	 * Supplies logging, encryption, part numbers and status sending; its infoLevelErrorFlag and
	 * altCtrlCFlag are read and reset here, so they are shared with the manager's own methods such
	 * as audioError.
	 */
	final SPKExamManage manager;
	/**
	 * Used to build the interview-element-part string of the status; SPKExamManage.startMerge
	 * passes the element as "NA".
	 */
	private final String currentInterviewId;
	private final String currentElementId;

	MergeFileThread(SPKExamManage manage, String threadName, String mp3Path, File file, String loginId,
			String interviewId, String curTestSetId, String applyId, String year, String kaiji, String currentInterviewId, String currentElementId) {
		super(threadName);
		this.manager = manage;
		this.mp3Path = mp3Path;
		this.file = file;
		this.loginId = loginId;
		this.interviewId = interviewId;
		this.curTestSetId = curTestSetId;
		this.applyId = applyId;
		this.year = year;
		this.kaiji = kaiji;
		this.currentInterviewId = currentInterviewId;
		this.currentElementId = currentElementId;
	}

	@Override
	public void run() {
		// mainFileName serves only the log lines: the path with the "@@" and "##" markers removed.
		String mainFileName = mp3Path.replaceAll("@@", "").replaceAll("##", "");
		this.manager.cExam.writeLog("Started Thread For" + mainFileName);
		String appDir = CommonConstant.APPLICATION_DIRECTORY;
		String logRecordingDir = "/cbt/applog/tmprecording/";
		String mp3FileName = "";
		// Absolute parent directory of the answer path; takes are looked for there and the merge
		// input list is built from it.
		String parentDirPath = file.getAbsoluteFile().getParent();
		// Create directory if require.
		File appDirChk = new File(appDir + logRecordingDir);
		// The tmprecording folder has to exist before takes are moved or copied into it.
		if (!appDirChk.exists()) {
			appDirChk.mkdirs();
		}
		// When the path has a directory part only the bare name is kept, e.g.
		// ".../spkexam/##SR_E1_I1.mp3" gives "##SR_E1_I1.mp3".
		if (file.getParent() != null) {
			mp3FileName = new File(mp3Path).getName();
		} else {
			mp3FileName = mp3Path;
		}
		manager.cExam.writeLog("==> Checking mp3FileName" + mp3FileName);
		// Only answer paths marked with "##" are processed; any other path falls straight through
		// to the closing log line.
		if (mp3FileName.contains("##")) {
			// This thread's name must end with "_" and a number, as startMerge builds
			// "MeargeFileThread_<millis>"; a non-numeric tail makes parseLong throw and ends the
			// thread.
			String currentThreadNameAndTime[] = Thread.currentThread().getName().split("_");
			long currThreadCreatedTime = Long.parseLong(currentThreadNameAndTime[currentThreadNameAndTime.length - 1]);
			// Wait until no older merge thread is still running.
			waitLoop : while (true) {
				// Each pass rescans all live threads and counts merge threads with an earlier
				// timestamp, the current one being equal and not counted; the loop repeats at
				// once, without sleeping, until the count is zero, so merges run in creation
				// order.
				Set<Thread> threads = Thread.getAllStackTraces().keySet();
				int i = 0;
				for (Thread t : threads) {
					String name = t.getName();
					if (name.startsWith("MeargeFileThread")) {
						String threadNameTime[] = name.split("_");
						long threadCreatedTime = Long.parseLong(threadNameTime[threadNameTime.length - 1]);
						manager.cExam.writeLog("thread namein for :" + name + " created time: " + threadCreatedTime
								+ "  currThreadCreatedTime : " + currThreadCreatedTime);
						if (threadCreatedTime < currThreadCreatedTime) {
							i++;
							manager.cExam.writeLog("in the if value of i" + i);
						}
					}
				}
				if (i == 0) {
					// listFiles returns null when the parent is not a readable directory; the loop
					// below then walks an empty array.
					File[] files = new File(parentDirPath).listFiles();

					// If this pathname does not denote a directory, then
					// listFiles() returns null.

					SortedSet<String> fileset = new TreeSet<String>();
					// The base for matching drops the extension, slashes and "##":
					// "##SR_E1_I1.mp3" becomes "SR_E1_I1", which matches takes such as
					// "SR_E1_I1_TEMP1700000000000.mp3".
					String mp3FileNameWithoutExt = mp3FileName.replaceAll(".mp3", "").replaceAll("/", "");
					mp3FileNameWithoutExt = mp3FileNameWithoutExt.replaceAll("##", "");

					for (File tempFile : files != null ? files : new File[0]) {
						if (tempFile.isFile()) {
							String tempFileName = tempFile.getName();
							manager.cExam.writeLog("$tempFileName:" + tempFileName
									+ ": tempFileName.contains(mp3FileNameWithoutExt)"
									+ tempFileName.contains(mp3FileNameWithoutExt) + ":mp3FileNameWithoutExt:"
									+ mp3FileNameWithoutExt);
							// Any name containing the base matches, so an earlier "SR_E1_I1.mp3"
							// in the same folder is picked up too; the TreeSet sorts it ahead of
							// the takes ('.' precedes '_') and sorts takes by time, their
							// millisecond stamps having equal length.
							if (tempFileName.contains(mp3FileNameWithoutExt)) {
								fileset.add(tempFile.getName()); // Adding tempory
																// recorded files.
							}
						}
					}
					this.manager.cExam.writeLog("=========>fileset " + fileset);

					String fileNameArray[] = fileset.toArray(new String[fileset.size()]);

					/**
					 * Concat all temporary files into one file.
					 */
					if (fileset.size() > 1) {
						this.manager.cExam.writeLog(
								"Started File Merge For :" + mainFileName + ":: Total Recording Files Are :"
										+ fileset.size() + "");
						// inputFiles is an ffmpeg concat list joined by "|", with
						// public/spkexam/recording<n>.mp3 inserted before each further file: takes
						// A, B, C give A|recording1.mp3|B|recording2.mp3|C.
						String inputFiles = parentDirPath + "/" + fileNameArray[0];
						for (int fileCnt = 1; fileCnt < fileNameArray.length; fileCnt++) {
							inputFiles = inputFiles + "|"
									+ CommonConstant.APPLICATION_DIRECTORY
									+ "/cbt/public/spkexam/recording" + fileCnt + ".mp3";
							inputFiles = inputFiles + "|" + parentDirPath + "/" + fileNameArray[fileCnt];
						}
						this.manager.cExam.writeLog("Input TempRecording Files Are :" + inputFiles);
						String meargedFileName = mp3Path.replaceAll("##", "");
						File meargedFile = new File(meargedFileName);

						// Up to three ffmpeg attempts: success breaks out, a failure waits one
						// second, and the third failure records the error and stops merging but
						// still falls through to the move stage.
						for (int execCnt = 0; execCnt < 3; execCnt++) {
							try {
								this.manager.cExam.writeLog("Concating TempMp3 File :" + meargedFileName + "");
								// cmdForConcat only feeds the log line; the ProcessBuilder
								// argument list is what runs, so option changes must be made in
								// both.
								StringBuffer cmdForConcat = new StringBuffer();
								cmdForConcat.append(CommonConstant.APPLICATION_DIRECTORY + "/cbt/lib/ffmpeg.exe");
								cmdForConcat.append(" -i");
								cmdForConcat.append(" " + "\"" + "concat:");
								cmdForConcat.append(inputFiles);
								cmdForConcat.append("\"");
								cmdForConcat.append(" -c copy");
								cmdForConcat.append(" -ar 44100");
								cmdForConcat.append(" -ab 160k");
								cmdForConcat.append(" -acodec mp3 ");
								cmdForConcat.append(meargedFileName);
								this.manager.cExam.writeLog("CMD :" + cmdForConcat);
								// The concat list goes in as a single argument wrapped in literal
								// quote characters, and the output goes to the answer path with
								// "##" removed.
								ProcessBuilder pb = new ProcessBuilder(CommonConstant.APPLICATION_DIRECTORY + "/cbt/lib/ffmpeg.exe", "-i", "\"" + "concat:" + inputFiles + "\"", "-c",
										"copy", "-ar", "44100", "-ab", "160k", "-acodec", "mp3", meargedFileName);
								// stderr is merged into stdout and read to the end before waitFor,
								// so ffmpeg cannot stall on a full pipe; a non-zero exit code
								// becomes an exception to reach the retry path.
								pb.redirectErrorStream(true);
								Process proc = pb.start();
								StringBuilder sbuf = new StringBuilder();
								BufferedReader buf = new BufferedReader(
										new InputStreamReader(proc.getInputStream()));
								String line = null;
								while ((line = buf.readLine()) != null)
									sbuf.append(line + "\r\n");
								buf.close();
								if (proc.waitFor() != 0) {
									throw new Exception("Recording Files Are not merged. ffmpeg exit code: " + proc.exitValue());
								}

								this.manager.cExam.writeLog("Stating encryption of final data file after merging :"+meargedFileName+"");
								// The merged file reaches encryptMP3File only after ffmpeg has
								// exited with 0.
								manager.cExam.encryptMP3File(meargedFileName);
								this.manager.cExam.writeLog("Completed encryption of final data file after merging :"+meargedFileName+"");
								
								this.manager.cExam.writeLog("Completed Concating TempMp3 File :" + meargedFileName + "");
								break;// Breaking the loop after execution completed.
							} catch (Exception e) {
								this.manager.cExam.writeLog("Exception while concating File For" + mainFileName
										+ ".Exception Is : " + e);
								manager.logException(e);

								// On the third failure a ThreadInfo is stored under
								// "MeargeFileThread" plus the answer name without ".mp3", e.g.
								// "MeargeFileThread##SR_E1_I1", only if that key is absent;
								// otherwise threadInfo stays null.
								if (execCnt >= 2) {
									SPKExamManage.previousMergeError = true;
									ThreadInfo threadInfo = null;
									if (!SPKExamManage.errorThreadInfo
											.containsKey("MeargeFileThread" + file.getName()
													.replaceAll(".mp3", "")
													.replaceAll("/", ""))) {
										threadInfo = new ThreadInfo(loginId, interviewId, curTestSetId, true,
												applyId, year, kaiji);
										SPKExamManage.errorThreadInfo
												.put("MeargeFileThread"
														+ file
																.getName()
																.replaceAll(
																		".mp3",
																		"")
																.replaceAll(
																		"/",
																		""),
														threadInfo);
										this.manager.cExam.writeLog(
												"===========> errorThreadInfo "
														+ SPKExamManage.errorThreadInfo);
									}

									// saveThreadState ignores null, so a repeated failure under an
									// existing key is not logged again there.
									manager.saveThreadState(threadInfo);
									break;
								} else {
									try {
										this.manager.cExam
												.writeLog("Waiting for 1 second before next attempt For"
														+ meargedFileName + "");
										// One-second pause between attempts; an interrupt only
										// cuts the pause short and is logged.
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										this.manager.cExam
												.writeLog("Exception In Wait For 1 second before next attempt "
														+ e1);
									}
								}
							}
						}
						this.manager.cExam.writeLog("Completed File Merge For" + mainFileName + "");
						this.manager.cExam.writeLog(
								"Starting To Move Temp Recording File Into AppLog For:" + mainFileName + "");
						// Move temporary recording files into application log.
						File source = new File(mp3Path);
						// The move stage also gets three attempts and needs the merged file, so
						// after a failed merge every attempt throws and ends in the same error
						// recording.
						for (int execCnt = 0; execCnt < 3; execCnt++) {
							try {
								if (meargedFile.exists()) {
									// Each matched file is encrypted, then renamed into
									// tmprecording with "TEMP" removed, e.g.
									// "SR_E1_I1_TEMP1700000000000.mp3" becomes
									// "SR_E1_I1_1700000000000.mp3"; the rename is skipped for
									// files no longer present, and a failed rename throws to
									// retry.
									for (int fileCnt = 0; fileCnt < fileNameArray.length; fileCnt++) {
										this.manager.cExam.writeLog("Starting encryption of tempory data files before mobing to applog :"+ parentDirPath + "/"+ fileNameArray[fileCnt]+"");
										manager.cExam.encryptMP3File(parentDirPath + "/"+ fileNameArray[fileCnt]);
										this.manager.cExam.writeLog("Completed encryption of tempory data files before mobing to applog :"+ parentDirPath + "/"+ fileNameArray[fileCnt]+"");
										
										
										File tmpFile = new File(
												parentDirPath + "/" + fileNameArray[fileCnt]);
										if (tmpFile.exists()) {
											this.manager.cExam
													.writeLog(tmpFile.getName() + " Started to Moved App Log");
											if (!tmpFile.renameTo(
													new File(appDir + logRecordingDir + 
															manager.getTempFileName(tmpFile)))) {
												throw new Exception("Recording File is not moved: " + tmpFile.getName());
											}
											this.manager.cExam.writeLog("Completed File Move");
										}
									}

									this.manager.cExam.writeLog(
											"Completed To Move All Temp Recording File Into AppLog For:"
													+ mainFileName + "");
									
									
									// A status is sent only when a part number comes back:
									// info-level error with altCtrlCFlag sends S102 with
									// "<interview>-NA-<part>" and "false", info-level error alone
									// sends S103 with "<interview>-<element>-<part>" and "true",
									// no error sends S011; with interview "I1", part "2" and
									// element "NA" both forms read "I1-NA-2".
									String part_num = manager.getElementPartNum(currentInterviewId,loginId);
									if(part_num != null){
										String interviewElementPart = null;
										manager.cExam.writeLog("In the if() of sendAnswerMerge status to server.");
										if(manager.infoLevelErrorFlag){
											if(manager.altCtrlCFlag){
												interviewElementPart = currentInterviewId+"-NA-"+part_num;
												manager.saveExamStatus(loginId, curTestSetId, year, kaiji, interviewElementPart, "S102","false");
											}else{													
												interviewElementPart = currentInterviewId+"-"+currentElementId+"-"+ part_num;
												manager.saveExamStatus(loginId, curTestSetId, year, kaiji, interviewElementPart, "S103", "true");
											}
										}else{
											interviewElementPart = currentInterviewId+"-NA-"+part_num;
											manager.saveExamStatus(loginId, curTestSetId, year, kaiji, interviewElementPart, "S011", "false");
										}
										// Both flags are reset after each sent status, so an error
										// reported by audioError affects only the next completed
										// merge; without a part number they stay set.
										manager.altCtrlCFlag = false;
										manager.infoLevelErrorFlag = false;
									}
									this.manager.cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>currentInterviewId : "+ currentInterviewId);
									this.manager.cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>login_id : "+ loginId);
									// encryptWavFile is called only after the takes have been
									// moved and the status sent.
									this.manager.cExam.encryptWavFile(currentInterviewId, loginId);
									break;
								} else {
									this.manager.cExam.writeLog(
											"Recording Files Are not merged. No merged file present.");
									// No merged file means the concat never succeeded; throwing
									// routes this into the same retry and error path.
									throw new Exception("Recording Files Are not merged");
								}

							} catch (Exception e) {
								manager.logException(e);
								this.manager.cExam.writeLog(
										"Exception in Recording File Copy to AppLog/temprecordings:" + source.toPath()
												+ "Its Attempt :" + (execCnt + 1));

								if (execCnt >= 2) {
									SPKExamManage.previousMergeError = true;
									ThreadInfo threadInfo = null;
									if (!SPKExamManage.errorThreadInfo.containsKey("MeargeFileThread" + file.getName()
											.replaceAll(".mp3", "").replaceAll("/", ""))) {
										threadInfo = new ThreadInfo(loginId, interviewId, curTestSetId, true, applyId,
												year, kaiji);
										SPKExamManage.errorThreadInfo
												.put("MeargeFileThread"
														+ file.getName().replaceAll(".mp3", "").replaceAll("/", ""),
														threadInfo);
										this.manager.cExam.writeLog(
												"===========> errorThreadInfo " + SPKExamManage.errorThreadInfo);
									}
									manager.saveThreadState(threadInfo);
									break;
								} else {
									try {
										this.manager.cExam.writeLog(
												"Waiting for 1 second before next attempt For" + source.toPath());
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										this.manager.cExam
												.writeLog("Exception In Wait For 1 second before next attempt " + e1);
									}
								}
							}
						}
					} else {
						// Single-take branch: three attempts to rename the take to the final name,
						// encrypt it, copy it to tmprecording and send the status.
						for (int execCnt = 0; execCnt < 3; execCnt++) {
							try {
								this.manager.cExam.writeLog("Single Recording File. No need to merge.");
								// Renaming the only temporary file to main recorded file.
								// This happen only when only single recording exist.
								this.manager.cExam.writeLog("Starting File Creation For:" + mainFileName + "");
								String fileName = "";
								String previousFileName = "";
								// With an empty set fileName and previousFileName stay "", so the
								// rename returns false and encryption is skipped.
								if (fileset.size() > 0) {
									this.manager.cExam.writeLog("Starting fileset:" + fileset.toString() + "");
									// previousFileName drops "TEMP", so
									// "SR_E1_I1_TEMP1700000000000.mp3" is later copied to
									// tmprecording as "SR_E1_I1_1700000000000.mp3".
									previousFileName = fileNameArray[0].replaceAll("TEMP", "");
									fileName = parentDirPath + "/" + fileNameArray[0];
								}
								// The take becomes the final answer file, e.g.
								// ".../spkexam/SR_E1_I1.mp3"; on a retry the take is already
								// renamed, so renamed is false and encryption is not repeated.
								File newlyCreatedFile = new File(mp3Path.replaceAll("##", ""));
								boolean renamed = new File(fileName).renameTo(newlyCreatedFile);
								this.manager.cExam.writeLog("newlyCreatedFile:" + newlyCreatedFile.getParent() + "/"
										+ newlyCreatedFile.getName() + " :: previousFileName:" + previousFileName);
								this.manager.cExam.writeLog("Completed File Creation For:" + mainFileName + "");
								
								this.manager.cExam.writeLog("Starting encryption of single recorded data file :"+mainFileName+"");
								if (renamed) {
									manager.cExam.encryptMP3File(newlyCreatedFile.getPath());
								}
								this.manager.cExam.writeLog("Completed encryption of single recorded data file :"+mainFileName+"");
								

								// Move the main recording file in application
								// directory.
								this.manager.cExam
										.writeLog("Starting To Move Temp Recording File Into AppLog For:" + mainFileName
												+ "");
								final Path mainRecordedFile = Paths
										.get(newlyCreatedFile.getParent() + "/" + newlyCreatedFile.getName());
								Path appLogFile = Paths.get(appDir + logRecordingDir + previousFileName);
								// Here the final file is copied, not moved, so it stays in the
								// answer folder; REPLACE_EXISTING overwrites an earlier copy of
								// the same name.
								Files.copy(mainRecordedFile, appLogFile, StandardCopyOption.REPLACE_EXISTING);

								this.manager.cExam
										.writeLog("Completed To Move Temp Recording File Into AppLog For:"
												+ mainFileName + "");

									
								this.manager.cExam.writeLog("getElementPartNum interview_id:>>>>>>>>>>>>>>"+ interviewId);
									
								String part_num = manager.getElementPartNum(currentInterviewId, loginId);
								if(part_num != null){
									String interviewElementPart = null;
									manager.cExam.writeLog("In the if() of sendAnswerMerge status to server.");
									if(manager.infoLevelErrorFlag){
										if(manager.altCtrlCFlag){
											interviewElementPart = currentInterviewId+"-NA-"+part_num;
											manager.saveExamStatus(loginId, curTestSetId, year, kaiji, interviewElementPart, "S102","false");
										}else{													
											interviewElementPart = currentInterviewId+"-"+currentElementId+"-"+ part_num;
											manager.saveExamStatus(loginId, curTestSetId, year, kaiji, interviewElementPart, "S103", "true");
										}
									}else{
										interviewElementPart = currentInterviewId+"-NA-"+part_num;
										manager.saveExamStatus(loginId, curTestSetId, year, kaiji, interviewElementPart, "S011", "false");
									}
									manager.altCtrlCFlag = false;
									manager.infoLevelErrorFlag = false;
								}		

								this.manager.cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>currentInterviewId : "+ currentInterviewId);
								this.manager.cExam.writeLog("<>>>>>>>>>>>>>>>>>>>>>>>>>>login_id : "+ loginId);
								this.manager.cExam.encryptWavFile(currentInterviewId, loginId);
								break;
							} catch (Exception e) {
								this.manager.cExam.writeLog(
										"Exception in Recording File Creation Or Copy To App Log:" + fileset
												+ ".Attempt Count:" + (execCnt + 1));
								manager.logException(e);

								// After the third failure this branch records the error like the
								// others but returns, skipping the closing log line;
								// previousMergeError is set after saveThreadState here.
								if (execCnt >= 2) {
									ThreadInfo threadInfo = null;
									if (!SPKExamManage.errorThreadInfo.containsKey("MeargeFileThread" + file.getName()
											.replaceAll(".mp3", "").replaceAll("/", ""))) {
										threadInfo = new ThreadInfo(loginId, interviewId, curTestSetId, true, applyId,
												year, kaiji);
										SPKExamManage.errorThreadInfo.put(
												"MeargeFileThread" + file.getName().replaceAll(".mp3", "").replaceAll("/", ""),
												threadInfo);
										this.manager.cExam.writeLog(
												"===========> errorThreadInfo " + SPKExamManage.errorThreadInfo);
									}
									manager.saveThreadState(threadInfo);
									SPKExamManage.previousMergeError = true;
									this.manager.cExam.writeLog(
											"Exception in Recording File Copy For:" + SPKExamManage.previousMergeError);
									return;
								} else {
									try {
										this.manager.cExam.writeLog(
												"Waiting for 1 second before next attempt For" + fileset);
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										this.manager.cExam
												.writeLog("Exception In Wait For 1 second before next attempt " + e1);
									}
								}
							}
						}
					}
					// Leaves the wait loop once the merge work has run, whatever its outcome.
					break waitLoop;
				}
			}
		}
		
		this.manager.cExam.writeLog("Completed Thread For" + mainFileName + "");
	}
}
