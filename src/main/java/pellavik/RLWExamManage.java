/*
 * Runs one exam session, kept in memory and in a comma-separated answer file. Test set definitions
 * become parts, masses (groups of items) and item lists, and each answer is an ansData record
 * whose ansParam string is what the file holds. setIf handles posted data and getRetText builds
 * returned text, both steered by the page method name from getLoadMethod. testSetManage picks the
 * next mass of the current part, asking answerManage whether an unfinished one must be resumed,
 * and shrinks the part lists as masses complete. answerManage rebuilds its lists from the answer
 * file when constructed, and iFStartOffset marks where the current mass's records start for later
 * writes.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the cbtRLWExam host and the two nested managers. Nested classes reach the host through
 * cExam and each other through the outer tsetMng and ansMng fields, so those must be assigned
 * before methods that use them run.
 */
class RLWExamManage {
	//外部クラスへの参照をセット
	private cbtRLWExam cExam	= null;
	/**
	 * Prefix built from the host's ifDir in both constructors; getRetText appends the current test
	 * set id to it to load set text.
	 */
	private String testSetDir = "";			//テストセットディレクトリ
	/**
	 * Prefix for item files; getRetText and getCurrItemIdByFNameId append an item id to it.
	 */
	private String itemDir = "";			//問題ディレクトリ
	public String skillKind = "";			//スキル識別 
	public String userSubject = "";			//受験者科目
	public testSetManage tsetMng = null;	//試験セット管理クラス
	public answerManage ansMng = null;		//試験解答管理クラス
	//
	//	試験状態の定義
	//	開始前→試験途中→試験終了
	//	
	final String ESNStart = "00";
	/**
	 * Status values returned by getExamStatus: ESNStart before the exam, ESStarted while it runs,
	 * ESEnded once it is over.
	 */
	final String ESStarted = "10";	
	final String ESEnded = "20";
		
	final String KeyExamId = "examId";
	final String KeyLoginCode = "loginCode";
	/**
	 * Serves as the itemId of the end record written by insExamEnd; loadExamineeInfo treats a
	 * restored last item equal to it as a finished exam, and the questionnaire branch of
	 * answerManage.setResumePos cuts the file in front of it.
	 */
	final String KeyExamEnd = "examEnd";

	/**
	 * JSON text of the current item; getRetText scans its item map for the entry whose ictType is
	 * ictl.
	 */
	public String currItemInfo = "";		//設問情報
	/**
	 * Item id found by that scan; updAnser compares the posted item id with it to decide the ICT
	 * flag.
	 */
	public String currIctLItem = "";		//設問情報(冠題)
	private Map<String,Object> TSetPairL;
			
	/*
	 * テストセット/設問毎データ定義用クラス
	 */
	public class testSetManage {
		/**
		 * Data of the current test set; getNextItemFName, rmMassItem and answerManage read and
		 * mutate this object, and incRLWTestSetId and makeDumAns replace it.
		 */
		public testSetData cTSetData;  		//試験セットデータ
		/**
		 * Set ids in exam order, read by getSectionSetList and by the getFlowData listing.
		 */
		public ArrayList<String> TSetIdOrder; //試験セット順序リスト
		/**
		 * Set data keyed by test set id; getTSetData returns entries from here and substitutes
		 * empty data for unknown ids.
		 */
		public HashMap<String, testSetData> TSetList; //試験セットリスト
		
		/*
		 * コンストラクタ1
		 */
		testSetManage(){
			// Starts with empty set data whose sectionId is empty, which getNextItemFName answers
			// with Redirect.
			this.cTSetData = new testSetData();
			this.TSetIdOrder = new ArrayList<String>();
			this.TSetList = new HashMap<String, testSetData>();			
		} 
		
		/*
		 * コンストラクタ2
		 * 受験者科目のみ設定(テストセットは空)
		 */
		public testSetManage(ArrayList<String> pTSetIdList) {
			// Reuses the no-argument constructor for the empty structures, then sets the outer
			// userSubject to Speaking, replacing any value assigned before this call.
			this();
			userSubject = "Speaking";
		}		
		
		public String getRLWTSetId(String pTSetId) {
			// Collapses any id starting with S to just S and passes other ids through; for example
			// S12 gives S, R03 gives R03, and the empty string is returned as is without indexing
			// into it.
			String strRet = pTSetId;
			if(!pTSetId.equals("")) {
				//先頭文字がSだった場合はSのみ取得
				if(pTSetId.substring(0,1).equals("S"))
					strRet = "S";
			}
			return strRet;
		}

		/*
		 * カレントパートの取得
		 */
		private String getCurrPart() {
			// The head of partOrder is the current part; an empty string means no part is left.
			String strRet = "";
			//パートデータがある場合は先頭の値をカレントとする
			if(this.cTSetData.partOrder.size() > 0) {
				strRet = this.cTSetData.partOrder.get(0);
			}
			return strRet;
		}

		/*
		 * カレントパートの設問リスト取得
		 */
		private ArrayList<String> getCurrPartList() {
			// Finds the item list of the first part that still has masses, pruning exhausted parts
			// on the way. The list returned is the same object stored in partMassLst, so a caller
			// that removes from it, as rmMassItem does, changes the stored data directly.
			ArrayList<String> retItemList = new ArrayList<String>();
			ArrayList<String> tmpItemList = new ArrayList<String>();
			String tmpPart = this.getCurrPart();
			
			cExam.writeLog("getCurrPartList start.[" + 
					 tmpPart + "]" );
			
			// Walk with partOrder [P1,P2] where P1 maps to an empty list: the first pass drops
			// P1's mapping and recurses; that pass finds P1 unmapped, removes it from partOrder
			// and partList, recurses again and returns P2's list, then sets currPart from P2. With
			// no parts left the result is an empty list and currPart becomes empty.
			if(!tmpPart.equals("")) {
				//パートに紐づく設問リストを取得
				if(this.cTSetData.partMassLst.containsKey(tmpPart)) {
					tmpItemList = this.cTSetData.partMassLst.get(tmpPart);
					//設問有り
					if(tmpItemList.size() > 0) {
						retItemList = tmpItemList;
					}
					//設問なし
					else {
						//パートを示すキーのマッピングを削除
						this.cTSetData.partMassLst.remove(tmpPart);	
						//パートのIndexをクリア
						this.cTSetData.currPartMassIdx =0;
						//カレントの設問リストを再度取得(再帰処理)
						retItemList = this.getCurrPartList();		
					}
				    }
				//パートの設問リスト無し
				else {
					//パート順序リストから当該パートを除去
					this.cTSetData.partOrder.remove(0);
					//パートリストから当該パートを除去
					this.cTSetData.partList.remove(tmpPart);
					//パートの設問ListのIndexをクリア
					this.cTSetData.currPartMassIdx =0;
					//カレントの設問リストを再度取得(再帰処理)
					retItemList = this.getCurrPartList();
					//未実施パートが有る場合
					if(retItemList.size() > 0) {
						// currPart holds the part number from partList, not the part id used as a
						// key, so it is looked up through the new head of partOrder.
						this.cTSetData.currPart = this.cTSetData.partList.get(this.getCurrPart());
					}
					//無い場合
					else {
						this.cTSetData.currPart = "";
					}
				}
			}

			cExam.writeLog("getCurrPartList end.[" + 
					 tmpPart + "]" );
			
			return retItemList;
		}
		
		/*
		 * 次のフロントプロセッサファイル名の取得
		 */
		public String getNextItemFName(boolean chkFlg) {
			// Returns Redirect for questionnaire (Q), S-section or empty fallback data, otherwise
			// the mass id to show next, or an empty string when the current set has no masses
			// left, which setIf uses to advance to the next set. With chkFlg true the choice is
			// only peeked and currItemList is left alone, except in the resume branch, which sets
			// it either way.
			String strRet = "";
			String tmpPart = "";
			String tmpMass = "";
			if(Objects.isNull(this.cTSetData) ||
				this.cTSetData.sectionId.equals("Q") ||
				this.cTSetData.sectionId.equals("S") ||
				this.cTSetData.sectionId.equals("")) {
				cExam.writeLog("getNextItemFName start.[Redirect]" );
				strRet = "Redirect";
			}
			else {
				cExam.writeLog("getNextItemFName start.[other]" );
				//カレントのパートの設問リストを取得
				ArrayList<String> tmpItemList = this.getCurrPartList();

				cExam.writeLog("getNextItemFName start.[" + 
						  tmpItemList.size() + "]" );
		
				//前回アクセス時に解答が途中の状態の場合は、その正題IDから設問リスト作成
				if(!ansMng.restMass.equals("") && 
				   !ansMng.chkAnswerdMass(ansMng.restMass)) {
					// Resume case: restMass is the last-updated mass from the answer file and
					// chkAnswerdMass still reports it open, so it is served again together with
					// its item list.
					strRet = ansMng.restMass;
					cExam.writeLog("getNextItemFName resume CurrItemList.[" + 
									ansMng.restMass + "]" );
					this.cTSetData.currItemList = this.cTSetData.massItemLst.get(ansMng.restMass);
				}		
				else if(tmpItemList.size() > 0) {
					Random rnd = new Random();
					tmpMass = tmpItemList.get(0);
					String tmpRegType = "0";
					String tmpAnsMass = "";
					answerManage.ansData tmpAData = null;
					//解答済み設問有り？
					if(ansMng.ansList.size() > 0) {
						//最後の解答データの解答状態、正題IDを取得
						tmpAData = ansMng.ansDList.get(ansMng.ansList.get(ansMng.ansList.size() - 1));
						// The last entry of ansList is the most recently added record; state 3
						// there marks a mass left midway, and its mass id replaces the head of the
						// part list.
						tmpRegType = tmpAData.regType;
						tmpAnsMass = tmpAData.massItemId;
					}
					//途中状態
					if(tmpRegType.equals("3")){
						//最終解答の正題IDを取得
						tmpMass = tmpAnsMass;
						cExam.writeLog("getNextItemFName Restore CurrItemList.[" + 
											tmpMass + "]" );
					}
					//ランダム設問の場合
					else if(tmpMass.substring(3,4).equals("P")){
						//カレントパートの設問リストからランダム取得
						tmpMass = tmpItemList.get(rnd.nextInt(tmpItemList.size()));
						cExam.writeLog("getNextItemFName Random CurrItemList.[" + 
										tmpMass + "]" );
					}
					
					if(!chkFlg) {
						cExam.writeLog("getNextItemFName change CurrItemList.[" + 
								 tmpMass + "]" );
						// Only when not peeking: the chosen mass's item list becomes the current
						// list that insAnser, updAnser and getCurrItemIdByFNameId work through.
						this.cTSetData.currItemList = this.cTSetData.massItemLst.get(tmpMass);
					}
					
					strRet = tmpMass;
				}
			}
			cExam.writeLog("getNextItemFName end.[" + 
							tmpPart + "][" +
							strRet + "]" );
			return strRet;
		}
		
		/*
		 * 完了した設問IDの処理
		 * カレントパートの設問リストから対象設問を除去
		 */
		public void rmMassItem(String massId) {
			// Called once a mass is complete. Removing it from the list returned by
			// getCurrPartList also removes it from partMassLst, because that list is the stored
			// object; the item index and current list are reset so the next mass starts at its
			// first item.
			cExam.writeLog("rmMassItem start.[" + 
					 massId + "]" );
			ArrayList<String> tmpItemList = this.getCurrPartList();
			tmpItemList.remove(massId);
			this.cTSetData.currPartMassIdx =0;
			this.cTSetData.currItemList = new ArrayList<String>();
		 
			cExam.writeLog("rmMassItem end." );
		}
		
		/*
		 * テストセットIDを加算(次セットへ)
		 */
		public void incRLWTestSetId() {
			// The host's incTestsetId advances currTestSetId. When it comes back empty no set is
			// left, and empty set data is installed so that getNextItemFName returns Redirect and
			// getRetText writes the end record.
			cExam.writeLog("incRLWTestSetId start.[" + 
					 cExam.currTestSetId + "]" );
			//
			//Exambase側のセット番号の加算処理を取り込む
			//
			cExam.incTestsetId();
			//テストセットIDが設定されている場合テストセットデータをセット
			//未設定の場合は試験終了のため、ダミーデータをセット
			if(cExam.currTestSetId.equals(""))
				this.cTSetData = new testSetData();
			else
				this.cTSetData = getTSetData(cExam.currTestSetId);
			cExam.writeLog("incRLWTestSetId end.[" + 
					 cExam.currTestSetId + "]" );
		}
		
		/*
		 * テストセットのデータ保持用クラス
		 */
		public class testSetData {
			//
			//	設問ID<->設問情報リスト(問診用)
			//
			public HashMap<String,HashMap<String,String>> questItemList;
			//
			//	設問IDリスト(問診用)
			//
			public ArrayList<String> questItemOrder;
			//
			//	表示用パート番号リスト
			//
			public ArrayList<String> vPartOrder = new ArrayList<String>();
			//
			//	パートIDリスト
			//
			public ArrayList<String> partOrder = new ArrayList<String>();
			//
			//	パート情報
			//	分類種別ID<->パート番号
			//
			public HashMap<String,String> partList = new HashMap<String,String>();
			//
			//	対象パートID<->正題IDリスト
			//
			public HashMap<String,ArrayList<String>> partMassLst = new HashMap<String,ArrayList<String>>();
			//
			//	対象正題ID<->設問IDリスト
			//
			public HashMap<String,ArrayList<String>> massItemLst = new HashMap<String,ArrayList<String>>();
			//
			//	対象正題ID<->設問IDリスト
			//	経由画面表示用
			//
			public HashMap<String,ArrayList<String>> massVItemLst = new HashMap<String,ArrayList<String>>();
			//
			//	対象正題ID<->左側表示設問IDリスト
			//
			public HashMap<String,ArrayList<String>> massLeftLst = new HashMap<String,ArrayList<String>>();
			//
			//	対象パートID<->正題IDリスト
			//	経由チェックリスト用
			//
			public HashMap<String,ArrayList<String>> resumePartMassArr = new HashMap<String,ArrayList<String>>();
			//
			//	対象正題ID<->設問種別
			//	経由チェックリスト用
			//
			public HashMap<String,String> resumePartMassLst = new HashMap<String,String>();
			//
			//	パートIDリスト
			//	※経由チェック用 
			//
			public ArrayList<String> resumePartList = new ArrayList<String>();
			//
			//	タスクリスト(正題ID)
			//
			public ArrayList<String> partTaskOrder = new ArrayList<String>();
			//
			//	パート<->タスク数
			//
			public HashMap<String,String> partTaskList = new HashMap<String,String>();
			//
			//	カレントの問題IDリスト
			//
			public ArrayList<String> currItemList = new ArrayList<String>();
			//
			//	リスト(カレント問題)のカレントのインデクス(問題)
			//
			public int currPartMassIdx = 0;
			//
			//	セクションID
			//
			public String sectionId = "";
			//
			//	セクション名
			//
			public String sectionName = "";
			//
			//	セクション時間
			//
			public String sectionTime = "";
			//
			//	タスク数
			//
			public String cPartTCount = "";
			//
			//	カレントのパート
			//
			public String currPart = "";
			
			/*
			 * コンストラクタ1
			 */
			public testSetData() {
				// Empty set data with an empty sectionId; getTSetData hands this out for unknown
				// set ids and incRLWTestSetId installs it at the end of the exam.
				this.vPartOrder = new ArrayList<String>();
				this.partOrder = new ArrayList<String>();
				this.resumePartList = new ArrayList<String>();
				this.partList = new HashMap<String,String>();
				this.partMassLst = new HashMap<String,ArrayList<String>>();
				this.massItemLst = new HashMap<String,ArrayList<String>>();
				this.massVItemLst = new HashMap<String,ArrayList<String>>();
				this.massLeftLst = new HashMap<String,ArrayList<String>>();
				this.resumePartMassArr = new HashMap<String,ArrayList<String>>();
				this.resumePartMassLst = new HashMap<String,String>();
				this.partTaskOrder = new ArrayList<String>();
				this.partTaskList = new HashMap<String,String>();
			} 
			
			/*
			 * コンストラクタ2
			 * 情報読み込み&設定
			 */
			public testSetData(String pTestSetId,String pSetInfo) {
				// Parses the set JSON: sectionId and sectionName come from the top level, and the
				// itemList map is read with string keys 0 to n-1. Masses already answered are
				// filtered inside setItemInfo, so a resumed set holds only unfinished work in its
				// part lists.
				cExam.writeLog("testSetData start.");
				//------------------------------
				//テストセット情報を解析し変数に保持する
				//------------------------------
				HashMap<String,Object> tmpMap = cExam.jsonToMap(pSetInfo);
				HashMap<String,Object> tmpItemList = cExam.autoCastGet(tmpMap,"itemList");
				HashMap<String,String> tmpHash;	
				
				this.vPartOrder = new ArrayList<String>();
				this.partOrder = new ArrayList<String>();
				this.resumePartList = new ArrayList<String>();
				this.partList = new HashMap<String,String>();
				this.partMassLst = new HashMap<String,ArrayList<String>>();
				this.massItemLst = new HashMap<String,ArrayList<String>>();
				this.massVItemLst = new HashMap<String,ArrayList<String>>();
				this.massLeftLst = new HashMap<String,ArrayList<String>>();
				this.resumePartMassArr = new HashMap<String,ArrayList<String>>();
				this.resumePartMassLst = new HashMap<String,String>();
				this.partTaskOrder = new ArrayList<String>();
				this.partTaskList = new HashMap<String,String>();
				this.sectionId = cExam.autoCastGet(tmpMap,"sectionId");
				this.sectionName = cExam.autoCastGet(tmpMap,"sectionName");
				
				cExam.writeLog("testSetData sectionId[" + this.sectionId +
						"]sectionName[" + this.sectionName + "]" );
				
				//問診の場合は設問ごとに解答データを設定しておく
				if(this.sectionId.equals("Q")) {
					this.questItemOrder = new ArrayList<String>();
					this.questItemList = new HashMap<String,HashMap<String,String>>();
					for(int i = 0;i < tmpItemList.size();i++) {
						tmpHash =  cExam.autoCastGet(tmpItemList,i + "");
						cExam.writeLog("testSetData itemId[" + 
								tmpHash.get("itemId") + "]" );
						// The questionnaire answer already saved in ansMng.qAns is copied into
						// each item's map, so ansMng must be restored before this data is built;
						// an item with no saved answer gets the empty string from getItemAnswer.
						tmpHash.put("answer",ansMng.qAns.getItemAnswer(tmpHash.get("itemId")));
						this.questItemOrder.add(tmpHash.get("itemId"));
						this.questItemList.put(tmpHash.get("itemId"),tmpHash);
					}
					// A placeholder part keeps partOrder non-empty, so getCurrPart returns a value
					// for questionnaire sets.
					this.partOrder.add("dummy");//ダミー
				}
				else if (this.sectionId.equals("S")) {
					//未解答の場合はテストセットIDをパートとして登録する
					if(!ansMng.chkAnswerdMass(pTestSetId)){
						if(!this.partOrder.contains(pTestSetId)) {
							// An S section has no items here: the set id itself stands for a
							// single part until a record stored under that id, as insSRAnser
							// writes, marks it answered.
							this.partOrder.add(pTestSetId);
						}
					}
				}
				else if (!this.sectionId.equals("S")) {

					for(int i = 0;i < tmpItemList.size();i++) {
						
						tmpHash =  cExam.autoCastGet(tmpItemList,i + "");
						// Items go through setItemInfo in key order 0, 1, 2 and so on, so part and
						// mass order follow the JSON numbering.
						this.setItemInfo(tmpHash);
					}

					cExam.writeLog("setItemInfo all end.partOrder[" + this.partOrder.size() + "]"
							+ "partList[" + this.partList.size() + "]"
							+ "partMass[" + this.partMassLst.size() + "]"
							+ "massItem[" + this.massItemLst.size() + "]"
							+ "massVItem[" + this.massVItemLst.size() + "]"
							+ "massLItem[" + this.massLeftLst.size() + "]"
							+ "taskOrder[" + this.partTaskOrder.size() + "]"
							+ "taskList[" + this.partTaskList.size() + "]"
							);
		
				}
				else {
					cExam.writeLog("testSetData UnKnown Section.[" + 
							this.sectionId + "]" );
				}
				cExam.writeLog("testSetData end.");
			}
			
			/*
			 * 指定設問IDの設問データをカレントパートの設問に設定
			 */
			private void setItemInfo(HashMap<String,String> pItemInfo) {
				// Splits one item into part, mass and list entries: the part id is the first three
				// characters of itemId and the task marker is its ninth character. Only masses not
				// yet answered feed partOrder, partMassLst and the mass item lists; task counts
				// and resume lists are built for every item.
				String tmpPartM = pItemInfo.get("part");
				String tmpItem = pItemInfo.get("itemId");
				String tmpLeft = pItemInfo.get("leftBoxItemId");
				String tmpPart = tmpItem.substring(0,3);
				String tmpMass = pItemInfo.get("massItemId");
				String tmp = "";	
		    	// The pattern matches any part number that starts with a digit, so 2 and 12 are
		    	// kept while an empty or non-digit value becomes 0, meaning no displayed part.
		    	Pattern p = Pattern.compile("^[0-9]|^[0-9]+$");
				Matcher mat = p.matcher(tmpPartM);
				if (!mat.find()) {
					tmpPartM = "0";
				}

				ArrayList<String> tmpItemList = new ArrayList<String>();
				ArrayList<String> tmpMassItemList = new ArrayList<String>();
				ArrayList<String> tmpMassVItemList = new ArrayList<String>();
				ArrayList<String> tmpMassLeftList = new ArrayList<String>();
				HashMap<String,String> tmpHash = new HashMap<String,String>();

				cExam.writeLog("setItemInfo start.itemId[" + tmpItem + "]"
						+ "Part[" + tmpPart + "]"
						+ "massId[" + tmpMass + "]" +
						 "" );
				//今回データの設問が完了していない場合
				if(!ansMng.chkAnswerdMass(tmpMass)) {
					//
					//	パート情報の設定
					//
					cExam.writeLog("setItemInfo To questions.itemId["+ tmpItem + "]"
							+ "Part[" + tmpPart + "]"
							+ "massId[" + tmpMass + "]" +
							 "" );
					//分類種別ID(設問IDの最初の3桁)がパート順序リストに登録済みか確認
					if(!this.partOrder.contains(tmpPart)) {
						//パート順序リストに未登録の場合は順序リストに追加
						this.partOrder.add(tmpPart);
						//パートリストに設定(KEY：分類種別ID、VALUE:パート番号)
						this.partList.put(tmpPart,tmpPartM); 
					}
					//分類種別IDをキーに、パートに登録する正題IDリスト取得
					if(this.partMassLst.containsKey(tmpPart)) {
						// An existing list is extended in place; a new list built in the else
						// branch is stored by the put after the mass block.
						tmpItemList = this.partMassLst.get(tmpPart);
						//正題IDが含まれない場合は追加
						if(!tmpItemList.contains(tmpMass))	{
							tmpItemList.add(tmpMass);	
						} 
					} else {
						//正題IDリストが無い場合は新規に追加
						tmpItemList.add(tmpMass);	
					}
					
					//
					//	設問情報の設定(正題毎格納)
					//
					//今回の設問の正題IDが、正題ID<->設問IDリストに追加済みか
					if(this.massItemLst.containsKey(tmpMass)) {
						//設問IDリストを取得
						tmpMassItemList = this.massItemLst.get(tmpMass);
						//経由画面表示用設問IDリストを取得
						tmpMassVItemList = this.massVItemLst.get(tmpMass);
						//左側表示設問IDリストを取得
						if(this.massLeftLst.containsKey(tmpMass)) {
							tmpMassLeftList = this.massLeftLst.get(tmpMass);
						}
						// A left-box item is stored ahead of the item in massItemLst and recorded
						// in massLeftLst, but massVItemLst only receives the item itself. Example:
						// item Q1 with left box L1 gives massItemLst [L1,Q1] and massVItemLst
						// [Q1].
						if(!tmpLeft.equals("")) {
							if(!tmpMassItemList.contains(tmpLeft)) {
								tmpMassItemList.add(tmpLeft);
								tmpMassLeftList.add(tmpLeft);
							}
						}
						if(!tmpMassItemList.contains(tmpItem)){
							tmpMassItemList.add(tmpItem);
							tmpMassVItemList.add(tmpItem);
						}
					} else {
						//未登録の正題IDの場合は新規リストに追加
						if(!tmpLeft.equals("")) {
							tmpMassItemList.add(tmpLeft);
							tmpMassLeftList.add(tmpLeft);
						}
						if(!tmpMassItemList.contains(tmpItem)) {
							tmpMassItemList.add(tmpItem);
							tmpMassVItemList.add(tmpItem);
						}
						
					}
					
					// These puts also store lists created fresh above; the left list is stored
					// only when this item named a left-box item.
					this.partMassLst.put(tmpPart, tmpItemList);
					this.massItemLst.put(tmpMass, tmpMassItemList);
					this.massVItemLst.put(tmpMass, tmpMassVItemList);
					if(!tmpLeft.equals("")) {
						this.massLeftLst.put(tmpMass, tmpMassLeftList);
					}
					//カレントのパートが無い場合設定
					if(this.currPart.equals("")) {
						// currPart takes the part number of the first unanswered item, not its
						// part id.
						this.currPart = tmpPartM;
					}
					
					//設問IDと解答管理クラスの前回アクセスした設問IDが同じ場合は、
					//同じインデクス値を設定しておく
					if(tmpItem.equals(ansMng.restItem)) {
						// When this item is the last one the answer file updated, the index points
						// at its position in the mass list so a resumed mass continues there; for
						// a mass list [L1,Q1,Q2] and restItem Q2 the index becomes 2.
						this.currPartMassIdx = tmpMassItemList.size() - 1;
					}

				}
				//
				//	正題のタスク毎の設定
				//
				//設問IDの9桁目が0以外の場合はタスク固有の設問
				if(!tmpItem.substring(8,9).equals("0")) {
					// Counts distinct task masses per part number as a decimal string: for part 2
					// with task items of masses M1, M1 and M2, partTaskOrder becomes [M1,M2] and
					// partTaskList maps 2 to 2. insAnser copies this count into each record's
					// parameter.
					if(this.partTaskList.containsKey(tmpPartM)) {
						//タスク順序リストに無い場合は追加
						if(!this.partTaskOrder.contains(tmpMass)) {
							this.partTaskOrder.add(tmpMass);
							//	タスク数を加算
							int tmpI = Integer.parseInt(this.partTaskList.get(tmpPartM)) + 1;
							this.partTaskList.put(tmpPartM,new String(tmpI + ""));
						}
					} else {
						//無い場合は初回のため新規登録
						this.partTaskOrder.add(tmpMass);
						//	先頭なので1
						this.partTaskList.put(tmpPartM,"1");
					}
				}
				//
				//	パート情報のリストへの追加
				//
				//パート番号が"0"以外の場合
				if(!tmpPartM.equals("0")) {
					//パート順序リストに含まれていない場合は順序リストにパート番号を追加
					if(!this.vPartOrder.contains(tmpPartM))
						this.vPartOrder.add(tmpPartM);
					//分類種別IDが経由チェック用パートリストに含まれない場合設定
					if(!this.resumePartList.contains(tmpPart))
						this.resumePartList.add(tmpPart);
					//設問IDの9桁目が0以外の場合
					if(!tmpItem.substring(8,9).equals("0")) {
						//パート<->正題IDリストを取得
						tmpItemList = new ArrayList<String>();
						// Resume-screen data for part numbers other than 0: each part id gets its
						// task masses in item order, and each such mass its itemType, which
						// getResumePosList shows as the row name.
						if(this.resumePartMassArr.containsKey(tmpPart)) {
							tmpItemList = this.resumePartMassArr.get(tmpPart);
							//正題IDが登録されていない場合追加
							if(!tmpItemList.contains(tmpMass))
								tmpItemList.add(tmpMass);
						} else {
							//パート<->正題IDリストが無い場合、正題ID設定
							tmpItemList.add(tmpMass);													
						}
						//分類種別IDをキーとした正題IDリストを設定
						this.resumePartMassArr.put(tmpPart, tmpItemList);
						//正題IDをキーとした設問種別を設定
						this.resumePartMassLst.put(tmpMass,pItemInfo.get("itemType"));
					}
				}
			}
		}
	}

	//
	//試験設問毎の解答情報データを保持するクラス
	//
	public class answerManage {
		//
		//解答リスト(解答関連データ)
		//
		HashMap<String,ansData> ansDList;
		//
		//試験セットIDリスト
		//
		ArrayList<String> ansSetIdList;
		//
		//解答リスト(設問ID軸)
		//
		ArrayList<String> ansList;
		//
		//タスク設問IDリスト
		//
		ArrayList<String> qAnsList;
		//
		//タスク解答リスト(正題ID)
		//
		ArrayList<String> tAnsList;
		//
		//パート<->正題ID
		//
		HashMap<String,ArrayList<String>> tResAnsList;		
		//
		//パラメータ解析用
		//解答データ
		//
		ansData eAns;
		//
		//質問紙解答データ
		//
		ansQuestData qAns;
		//
		//解答保存ファイルの位置
		//
		String ansDir = "";
		/**
		 * File names are the exam id with _ans and _qans suffixes, placed under the directory from
		 * makeAnsBaseDir.
		 */
		String ansFile = "";
		String ansQFile = "";
		/**
		 * Offset at which the records of the current mass start in the answer file; updAnser and
		 * insExamEnd pass it to writeFile, and it is reassigned when a mass completes, a set or
		 * end record is written, or setAnsFilePoss runs.
		 */
		int	iFStartOffset = 0;
		//
		//カレントパート
		//
		String currPart = "";
		//
		//カレントパラメータ
		//
		String currParam = "";
		//
		//最終更新の解答
		//設問ID,正題ID
		//
		String restItem = "";
		/**
		 * Item and mass of the record with the latest update time at restore; getNextItemFName
		 * resumes restMass, chkAnswerdMass treats it as still open, and setAnsFilePoss sets the
		 * write offset at its records.
		 */
		String restMass = "";

		/*
		 * コンストラクタ1
		 */
		answerManage(boolean dumFlg) {
			// Builds empty lists without reading any file; the outer constructor uses it so ansMng
			// is not null while readAllTestSet runs, then replaces it.
			cExam.writeLog("answerManage start.[" + dumFlg + "]" );
			this.ansDList = new HashMap<String,ansData>();
			this.ansSetIdList = new ArrayList<String>();
			this.ansList = new ArrayList<String>();
			this.qAnsList = new ArrayList<String>();
			this.tAnsList = new ArrayList<String>();
			this.tResAnsList = new HashMap<String,ArrayList<String>>();
			this.eAns = new ansData();
			this.qAns = new ansQuestData();
		} 

		/*
		 * コンストラクタ2
		 */
		answerManage() {
			// Restores state from the two answer files. Each stored record is parsed into ansData,
			// and the task lists, per-part resume lists and restMass are rebuilt as if the answers
			// had been entered in file order.
			cExam.writeLog("answerManage start." );
			this.ansDList = new HashMap<String,ansData>();
			this.ansSetIdList = new ArrayList<String>();
			this.ansList = new ArrayList<String>();
			this.qAnsList = new ArrayList<String>();
			this.tAnsList = new ArrayList<String>();
			this.tResAnsList = new HashMap<String,ArrayList<String>>();
			this.eAns = new ansData();
			this.qAns = new ansQuestData();

			//ベースディレクトリ取得
			this.ansDir = cExam.makeAnsBaseDir();
			//試験結果ファイル名
			this.ansFile =  cExam.currExamId + "_ans";
			//問診結果ファイル名
			this.ansQFile =  cExam.currExamId + "_qans";
			//最終更新日時
			String tmpMaxUpdDate = "";
			String strSecId = "";
			ArrayList<String> tmpResAnsList = new ArrayList<String>();
			//前回処理したパート
			String tmpPart = "";
			//
			//試験結果の復元
			//
			String tmpAnsStr = cExam.readFile(this.ansDir + this.ansFile);
			//試験結果ファイルがある場合
			if(!tmpAnsStr.equals("")) {
				cExam.writeLog("answerManage answer restor start.");
				// Records are split on commas, so no stored field value may contain a comma.
				String[] tempArry  = tmpAnsStr.split(","); //カンマで区切ります
				ansData tmpAns = null;
				String itemId = "";
				String massId = "";
				String testsetId = "";
				for(int i = 0; i < tempArry.length; i++) {
					itemId = this.eAns.getParamData("itemId",tempArry[i]);
					massId = this.eAns.getParamData("massItemId",tempArry[i]);
					testsetId = this.eAns.getParamData("testSetId",tempArry[i]);
					strSecId = cExam.getSectionIdByTSetId(testsetId);
					tmpAns = new ansData(tempArry[i]);
					//解答リストに追加
					this.ansDList.put(tmpAns.itemId,tmpAns);
					this.ansList.add(tmpAns.itemId);
					// A change of part between consecutive records starts a new tAnsList, as
					// insAnser does, so current counts tasks within one part.
					if(!tmpAns.part.equals(this.currPart)){
						this.currPart = tmpAns.part;
						this.tAnsList = new ArrayList<String>();
					}
					//パートが異なった場合は再作成(リセット)
					if(!tmpPart.equals(itemId.substring(0,3))){
						tmpResAnsList = new ArrayList<String>();
					}
					//セクションS以外のタスク設問の場合
					if(!strSecId.equals("S")) {
						//タスク情報の処理
						if(this.decTaskById(itemId)) {
							//タスク設問IDリスト追加
							if(!qAnsList.contains(itemId)){
								qAnsList.add(itemId);
							}
							//タスク解答(正題)追加
							if(!this.tAnsList.contains(massId)) {
								this.tAnsList.add(massId);
							}
							//パート<->タスクリスト(経由画面)
							if(!tmpResAnsList.contains(massId)) {
								tmpResAnsList.add(massId);
							}
						}
					}
					//パート<->タスクリスト(経由画面)
					this.tResAnsList.put(itemId.substring(0,3),tmpResAnsList);
					//更新日時の比較値
					int compDate = cExam.compDateStr(tmpAns.updateDate,tmpMaxUpdDate);
					//一番最終(更新日時が最大)のレコードの正題IDを記憶
					if(tmpMaxUpdDate.equals("") ||
						(this.restMass.equals(tmpAns.massItemId) && compDate > 0) ||
						(!this.restMass.equals(tmpAns.massItemId) && compDate >= 0)) { //同時刻の場合次を優先
						// The first record always wins; a later record of the same mass wins only
						// with a positive compare result, and a record of another mass also wins
						// on a tie (0). With A(M1,t) then B(M2,t) at equal times B is chosen, and
						// a further C(M2,t) leaves B in place.
						this.restMass = tmpAns.massItemId;
						this.restItem = tmpAns.itemId;
						this.currPart = tmpAns.part;
						tmpMaxUpdDate = tmpAns.updateDate;
					}
					//解答データから試験セットIDのリストを作成
					setTestsetIdList(tmpAns.testSetId);
					//設問IDの先頭から3Digit分をパートと設定
					tmpPart = itemId.substring(0,3);
				}
				for( int i = 0; i < this.tAnsList.size(); i++ ) {
					cExam.writeLog("this.tAnsList[" + this.tAnsList.get(i) + "]" );
				}
				cExam.writeLog("answerManage answer restor end." +
							"restMass[" + this.restMass + "]" + 
							"restItem[" + this.restItem + "]" );
			}
			String tmpQAnsStr = cExam.readFile(this.ansDir + this.ansQFile);
			//問診結果ファイルがある場合試験セットIDのリスト作成
			if(!tmpQAnsStr.equals("")) {
				cExam.writeLog("answerManage questionnaire answer restor start.");
				// The questionnaire file is parsed as one record; the testSetId values of its
				// items join ansSetIdList, so answerManage.setResumePos treats those sets as
				// answered.
				this.qAns = new ansQuestData(tmpQAnsStr);
				//解答データから試験セットIDのリストを作成
				for(int i = 0; i < this.qAns.itemData.size(); i++) {
					// Keys are tried as 0 to size-1; a key missing from that range is skipped.
					if(qAns.itemData.containsKey(i + "")) {
						setTestsetIdList(qAns.itemData.get(i + "").get("testSetId"));
					}
				}
				cExam.writeLog("answerManage questionnaire answer restor end.");
			}
			
			cExam.writeLog("answerManage end." );
		} 
		
		/**
		 * タスク情報を設問ID毎に持っているので、
		 * タスク有り無し判断を行う
		 * 
		 */
		private boolean decTaskById(String itemId) {
			// An item is a task when its id is at least ten characters long and its ninth
			// character parses as a number above 0; a nine-character id is never a task. A
			// non-digit ninth character makes parseInt throw NumberFormatException.
			boolean bRet = false;
			if(9 < itemId.length()) {
				//設問IDの9桁目が0は普通の設問IDでタスクIDではない
				if(Integer.parseInt(itemId.substring(8,9)) > 0) {
					bRet = true;
				}
			}
			return bRet;
		}
		
		/*
		 * 解答データから試験セットIDのリストを作成
		 */
		private void setTestsetIdList(String testsetId) {
			// Keeps set ids unique and in first-seen order.
			if(!this.ansSetIdList.contains(testsetId)) {
				this.ansSetIdList.add(testsetId);
			}
		}
		
		/*
		 * 解答リスト追加(問題ID)
		 */
		public void insAnser(String pMassId) {
			// Adds real, not dummy, records.
			this.insAnser(pMassId,false);
		}

		/*
		 * 解答リスト追加(問題ID)
		 * dumFlg指定時はダミー解答データとして登録
		 */
		public void insAnser(String pMassId,boolean dumFlg) {
			// Creates records for the items of the current list that have none yet and appends
			// their strings to the answer file in one write. Task items go into qAnsList and the
			// mass into tAnsList before any record is built, because the ansData constructor reads
			// their sizes for questionNo and current.
			cExam.writeLog("insAnser start.[" + pMassId + "]" );
			//カレントのテストセットデータを取得
			testSetManage.testSetData tmpTSD = getTSetData(cExam.currTestSetId);
			//カレントパートの更新
			if(!tmpTSD.currPart.equals(this.currPart)) {
				// Entering another part restarts the per-part task list, so current counts from 0
				// again.
				this.currPart = tmpTSD.currPart;	
				this.tAnsList = new ArrayList<String>();
			}
			
			ArrayList<String> tmpItemList = tmpTSD.currItemList;
			String tmpAnsStr  = "";
			String itemId = "";
			String massId = "";
			
			for(int i = 0; i < tmpItemList.size(); i++) {
				String tmpId = tmpItemList.get(i);
				//タスク情報の処理
				if(this.decTaskById(tmpId)) {
					//タスク設問IDリスト追加
					if(!qAnsList.contains(tmpId)){
						qAnsList.add(tmpId);
					}
					//タスク解答(正題)追加
					if(!this.tAnsList.contains(pMassId)) {
						this.tAnsList.add(pMassId);
					}
				}
				//解答リストに設問IDと一致するデータがない場合追加
				if(!ansList.contains(tmpId)){
					cExam.writeLog("insAnser make.item[" + tmpId + "]mass[" + pMassId + "]" );
					// parameter takes the part's task count from partTaskList; when the part has
					// no entry the ansData constructor falls back to 0.
					this.currParam = tmpTSD.partTaskList.get(this.currPart);
					ansData tmpAns = new ansData(tmpId,pMassId);
					// Dummy records are stored finished (state 0) with dummyFlg 1; updAnsParam
					// must follow these field changes so the string written matches them.
					if (dumFlg) {
						tmpAns.regType = "0";
						tmpAns.buttonType = "0";
						tmpAns.dummyFlg = "1";
						tmpAns.updAnsParam();
					}
					//解答リストに追加
					this.ansList.add(tmpId);
					this.ansDList.put(tmpId,tmpAns);
					// Example: a current list [I1,I2] with no records gives two records and one
					// write of their strings, each followed by a comma; items already recorded are
					// skipped, and when every item is recorded nothing is written.
					tmpAnsStr += tmpAns.ansParam + ",";
				}
			}
			//解答データがある場合
			if(!tmpAnsStr.equals("")) {
				cExam.writeFile(this.ansDir + this.ansFile, 
							true,
							tmpAnsStr);
			}
			cExam.writeLog("insAnser end.[" + pMassId + "]" );
			return;
		}

		/*
		 * 解答リスト追加
		 */
		public void insSRAnser(String pSetId) {
			// Records a whole S-section set as one finished record whose itemId and massItemId are
			// both the set id, so chkAnswerdMass(setId) later reports it done; the write offset
			// becomes writeFile's return value.
			cExam.writeLog("insSRAnser start.[" + pSetId + "]" );
			String tmpAnsStr  = "";
			if(!ansList.contains(pSetId)){
				cExam.writeLog("insSRAnser make.testsetId[" + pSetId + "]" );
				this.currParam = "0";
				//テストセットID対応
				ansData tmpAns = new ansData(pSetId,pSetId);
				tmpAns.testSetId = pSetId;
				tmpAns.regType = "0";
				tmpAns.updAnsParam();
				//解答リストに追加
				this.ansList.add(pSetId);
				this.ansDList.put(pSetId,tmpAns);
				tmpAnsStr += tmpAns.ansParam + ",";
			}

			//解答データがある場合
			if(!tmpAnsStr.equals("")) {
				this.iFStartOffset = cExam.writeFile(this.ansDir + this.ansFile, 
														true,
														tmpAnsStr);
			}
			cExam.writeLog("insSRAnser end.[" + pSetId + "]" );
			return;
		}

		/*
		 * 解答リスト更新
		 * 
		 * カレント設問リストの解答データの状態を更新してファイルに書き出し、
		 * 完了した場合は正題IDをカレントパートの設問リストから除去
		 */
		public void updAnser(String arrData) {
			// Applies one posted answer to the current mass: the record is updated, the item index
			// moves on, the state for the whole mass is decided, every item of the current list is
			// rewritten with that state from iFStartOffset, and a finished mass (final state 0 or
			// 1) moves the offset past its records and leaves the part.
			String lItemId = eAns.getParamData("itemId",arrData);
			String lRegType = eAns.getParamData("regType",arrData);
			String lButtonType = eAns.getParamData("buttonType",arrData);
			String tmpAnsStr  = "";
			ansData tmpAns = null;
			String tmpMassId = "";
			String tmpICTFlg = "0";
			//カレント設問リストの最終問題
			String tmpLItemId = tsetMng.cTSetData.currItemList.get(tsetMng.cTSetData.currItemList.size() - 1);

			cExam.writeLog("updAnswer start.offset[" + this.iFStartOffset + "]"
						+ "itemId[" + lItemId + "]"
						+ "regType[" + lRegType + "]"
						+ "buttonType[" + lButtonType + "]"
						+ "currItemList.size[" + tsetMng.cTSetData.currItemList.size() + "]" );
			//カレント設問リストの最初の問題
			cExam.writeLog("getItemAnswer itemId[" + tsetMng.cTSetData.currItemList.get(0) + "]" );
			ansData tmpMAns = null;
			//解答データを問題IDでリストから取得
			tmpAns = this.ansDList.get(lItemId);
			//本物データ(非ダミー)
			tmpAns.dummyFlg = "0";
			//解答データの更新
			tmpAns.update(arrData);
			// Items with questionNo 0 keep no answer time.
			if(tmpAns.questionNo.equals("0")) {
				tmpAns.answerTime = "";
				tmpAns.updAnsParam();
			}
			//左側表示設問がある場合は解答時間を正題側に移す
			if(tsetMng.cTSetData.massLeftLst.containsKey(tmpAns.massItemId) &&
					!tmpAns.massItemId.equals(lItemId)) {
				// When the mass has a left-box item, the answer time moves to the record stored
				// under the mass id and is cleared on the posted item.
				tmpMAns = this.ansDList.get(tmpAns.massItemId);
				tmpMAns.answerTime = tmpAns.answerTime;
				tmpAns.answerTime = "";
			}
			
			tmpMassId = tmpAns.massItemId;

			//登録状態が0または1の場合は設問インデクスを進める
			if(lRegType.equals("0") || lRegType.equals("1")){
				// States 0 and 1 advance the item index, held at the last position: in a list of
				// three at index 2 it goes to 3 and back to 2.
				tsetMng.cTSetData.currPartMassIdx += 1;
				if(tsetMng.cTSetData.currItemList.size() == tsetMng.cTSetData.currPartMassIdx)
					tsetMng.cTSetData.currPartMassIdx -= 1;
			}
			
			//ICT冠題設問で登録状態1の場合はICTフラグを設定
			if(lRegType.equals("1") && lItemId.equals(currIctLItem)) {
				// The ICT lead item named by currIctLItem switches the flag to 1 when posted with
				// state 1; any other post keeps the record's flag.
				tmpICTFlg = "1";
			}
			else {
				tmpICTFlg = tmpAns.ictFlg;
			}
			//複数設問の場合、最終設問以外は途中状態とする
			if(1 < tsetMng.cTSetData.currItemList.size()) {
				// A mass of several items is forced to state 3 (midway) unless it may end now.
				// Example: list [A,B,C], posting A with state 0 and button 0 outside section R
				// gives 3, since A is not last; posting C keeps 0, but button 2 gives 3 even on C.
				if(tmpAns.questionNo.equals("0") && !tmpLItemId.equals(lItemId)) {
					lRegType = "3";
				}
				else if(lButtonType.equals("2")) {
					lRegType = "3";
				}
				else if(lButtonType.equals("1") && !tmpLItemId.equals(lItemId)) {
					lRegType = "3";
				}
				else if(!tsetMng.cTSetData.sectionId.equals("R")&&
					    !tmpLItemId.equals(lItemId) && 
						lRegType.equals("0") &&
						lButtonType.equals("0")) {
					lRegType = "3";
				}
			}

			// A changed ICT flag also keeps the mass open, so the lead item posted with state 1 is
			// stored as state 3.
			if(!tmpICTFlg.equals(tmpAns.ictFlg)) {
				lRegType = "3";
			}
			/*
			 * カレント設問リストの解答データの状態を更新
			 */
			for(int i = 0; i < tsetMng.cTSetData.currItemList.size(); i++) {
				cExam.writeLog("getItemAnswer itemId[" + tsetMng.cTSetData.currItemList.get(i) + "]");
				// Every item of the mass gets the same state, button and flag, and the joined
				// strings are written at iFStartOffset as one block.
				tmpAns = this.ansDList.get(tsetMng.cTSetData.currItemList.get(i));
				//登録状態の設定
				tmpAns.regType = lRegType;
				tmpAns.buttonType = lButtonType;
				//ICTフラグの設定
				tmpAns.ictFlg = tmpICTFlg;
				//本物データ(非ダミー)
				tmpAns.dummyFlg = "0";
				tmpAns.updAnsParam();
				tmpAnsStr += tmpAns.ansParam + ",";
			}
			
			cExam.writeLog("getItemAnswer tmpAnsStr[" + tmpAnsStr + "]" );
			int tmpOffset = cExam.writeFile(this.ansDir + this.ansFile, 
													this.iFStartOffset,
													tmpAnsStr);
			if(lRegType.equals("0") || lRegType.equals("1") ) {
				// Only a finished mass moves the offset to writeFile's return value; an open mass
				// keeps it, so its next update is written from the same start.
				this.iFStartOffset = tmpOffset;
				tsetMng.rmMassItem(tmpMassId);
			}
			cExam.writeLog("updAnswer end.[" + this.iFStartOffset + "]" + 
						"massId[" + tmpMassId + "]");
		}

		/*
		 * 解答リスト追加(終了ダミーデータ)
		 */
		public void insExamEnd() {
			// Adds the end record once, keyed by KeyExamEnd. It goes into ansDList but not
			// ansList, so makeAllAnsFileStr and sendExamAns leave it out, and it reaches the file
			// only when the answer file already exists.
			if(!this.ansDList.containsKey(KeyExamEnd)){
				ansData tmpAns = new ansData();
				tmpAns.examId = cExam.currExamId;
				tmpAns.itemId = KeyExamEnd;
				tmpAns.regType = "0";
				tmpAns.buttonType = "0";
				tmpAns.questionNo = "0";
				tmpAns.insertDate = cExam.getDateStr(tmpAns.dateformat);
				tmpAns.updateDate = cExam.getDateStr(tmpAns.dateformat);
				tmpAns.updAnsParam();
				//解答リストに追加
				this.ansDList.put(tmpAns.itemId,tmpAns);
				String tmpAnsStr = tmpAns.ansParam + ",";
                File file = new File(this.ansDir + this.ansFile);
                cExam.writeLog("insExamEnd() file.exists()" + file.exists());
				//解答ファイルがある場合
                if (file.exists()) {
					this.iFStartOffset = cExam.writeFile(this.ansDir + this.ansFile, 
																this.iFStartOffset,
																tmpAnsStr);
				}
			}
			return;
		}
		
		/*
		 * 経由チェック用
		 * 指定IDの解答済み判断
		 */
		public boolean chkAnswerdMass(String massId) {
			// Looks the id up in ansList, which holds item ids and set ids, so a mass counts only
			// when a record exists under that same id. A recorded id is done in state 0 or 1, or
			// in any other state unless it is restMass: state 3 with restMass equal to the id
			// gives false, and an id with no record gives false.
			boolean bRet = false;
			//当該IDの解答データがあるかチェック
			if(this.ansList.contains(massId)){
				ansData tmpAns = this.ansDList.get(massId);
				//登録状態が0または1の場合は処理済みとする
				if(tmpAns.regType.equals("0") || tmpAns.regType.equals("1")) {
					bRet = true;
				}
				//最終更新の正題ID以外は処理済とする
				else if(!massId.equals(this.restMass)) {
					bRet = true;
				}
				cExam.writeLog("chkAnswerdMass end.massId[" + massId + "]" +
							"restMass[" + this.restMass + "]" +
							"ret[" + bRet + "]");
			}
			return bRet;
		}

		/*
		 * 解答ファイルの書き込み位置を設定
		 * 途中状態の正題がある場合は、その正題の解答データ以降を書き直し、
		 * その先頭位置を書き込み位置とする
		 */
		public void setAnsFilePoss() {
			// Sets iFStartOffset after a restore. With an open mass whose item list is known, the
			// file is cut right after the first occurrence of that mass's joined records and
			// rewritten, and the offset becomes their start: r1,r2,m1,m2,x, becomes r1,r2,m1,m2,
			// with the offset at m1. An unknown mass puts the offset at the file length; no
			// restMass leaves it unchanged.
			cExam.writeLog("setAnsFilePoss start.");

			String ansFileName = this.ansDir + this.ansFile;
			ArrayList<String> tmpMassItemList = null;
			ansData tmpAns = null;
			String strAnsParam = "";
			//解答ファイルの読み込み
			String strAllAns = cExam.readFile(ansFileName);
			cExam.writeLog("setAnsFilePoss chk.restMass[" + this.restMass + "]" );
			//途中状態の解答がある場合
			if(!this.restMass.equals("")) {
				if(tsetMng.cTSetData.massItemLst.containsKey(this.restMass)) {
					cExam.writeLog("setAnsFilePoss containsKey true.");
					//途中状態の正題IDの設問リストを取得
					tmpMassItemList = tsetMng.cTSetData.massItemLst.get(this.restMass);
					for(int i = 0; i < tmpMassItemList.size(); i++) {
						tmpAns = ansDList.get(tmpMassItemList.get(i));
						strAnsParam += tmpAns.ansParam + ",";
					}
					//正題の解答データの位置以降を置き換え
					strAllAns = strAllAns.substring(0, strAllAns.indexOf(strAnsParam)) + strAnsParam;
					//ファイルを更新
					cExam.writeFile(ansFileName,false,strAllAns);
					//正題の解答データの先頭位置を取得
					this.iFStartOffset = strAllAns.indexOf(strAnsParam);
				}
				else {
					cExam.writeLog("setAnsFilePoss containsKey false.");
					//全ファイルサイズを位置とする
					this.iFStartOffset = strAllAns.length();
				}
			}
			
			cExam.writeLog("setAnsFilePoss end.[" + this.iFStartOffset + "]");
		}
		
		/*
		 * 指定位置までの解答データに解答ファイルを更新
		 */
		public boolean setResumePos(String examId,String testsetId,String resumePos) {
			// Rewrites the answer file to end at a chosen resume point and reports whether the
			// file now matches the request. resumePos is AllDelete, AllCreation or an item id;
			// questionnaire sets accept only AllDelete and otherwise return true untouched.
			boolean bRet = false;
			boolean bWriteFlg = true;
			boolean bQuesDelFlg = false;
			cExam.writeLog("setResumePos start.[" + examId + "]"
								   + "[" + testsetId + "]"
								   + "[" + resumePos + "]" );
			String ansFileName = this.ansDir + this.ansFile;
			String strAllAns = cExam.readFile(ansFileName);
			String tmpAns = "";
			int sPos = 0,ePos = 0;
			/*
			 * 問診の場合
			 */
			if(cExam.getSectionInfoByTSetId(testsetId,"sectionId").equals("Q")) {
				if(resumePos.equals("AllDelete")) {
					bQuesDelFlg = true;
				}
				else {
					return true;
				}
			}
			
			//全削除の場合
			if(resumePos.equals("AllDelete")) {
				if(this.ansSetIdList.contains(testsetId)) {
					//問診の場合は試験終了データの前まで
					if(bQuesDelFlg){
						testsetId = KeyExamEnd;
					}
					// AllDelete keeps everything before the record holding the first occurrence of
					// the set id, or for a questionnaire the end key: with the id first found
					// inside r2 of r1,r2,r3, only r1 and its comma remain, and a match in r1
					// empties the file. A set with no records is left as is and counts as success.
					sPos = strAllAns.indexOf(testsetId);
					if(-1 == sPos) {
						tmpAns = strAllAns;
					}
					else {
						ePos = strAllAns.lastIndexOf(",",sPos);
						//指定したデータ前まで
						if(-1 == ePos) {
							tmpAns = "";
						}
						else {
							tmpAns = strAllAns.substring(0,ePos + 1);
						}
					}
					
				}
				else {
					bWriteFlg = false;
					bRet = true;
				}
				cExam.writeLog("setResumePos updAllDelete.[" + 
								sPos + "][" +
								ePos + "][" +
								testsetId + "][" +
								bWriteFlg + "][" +
								bRet + "]" );
			}
			else if(resumePos.equals("AllCreation")) {
				tmpAns = makeDumAns(testsetId,resumePos);
				cExam.writeLog("setResumePos updAllCreat.[" + 
								tmpAns.length() + "/" +
								strAllAns.length() + "]" );
			}
			//指定設問IDの場合
			else {
				//指定設問IDの解答データがあるかチェック
				if(ansList.contains(resumePos)) {
					// For an item with a record, the file is cut after the record holding the last
					// occurrence of the id, dropping later records; with no comma after it nothing
					// is written and false is returned.
					sPos = strAllAns.lastIndexOf(resumePos);
					if(-1 != sPos) {
						ePos = strAllAns.indexOf(",",sPos);
					}
					//解答データが有ればそこまで
					if(-1 != sPos && -1 != ePos) {
						tmpAns = strAllAns.substring(0,ePos + 1);
					}
					//無ければ無視
					else {
						bWriteFlg = false;
						bRet = false;
					}
				}
				//解答データないので作成
				else {
					// An item with no record yet: dummy records are created up to it and the whole
					// in-memory list becomes the new file text.
					tmpAns = makeDumAns(testsetId,resumePos);
				}
				cExam.writeLog("setResumePos id.[" + 
								sPos + "][" +
								ePos + "][" +
								tmpAns.length() + "/" +
								strAllAns.length() + "]" );
				
			}
			//変更無い場合書きこみ無し
			if(strAllAns.equals(tmpAns)) {
				// Identical content skips the write and counts as success.
				bWriteFlg = false;
				bRet = true;
			}
			if(bWriteFlg) {
				cExam.writeLog("setResumePos writeFile.base[" + strAllAns + "]"
						+ "write[" + tmpAns + "]"
						);
				cExam.writeFile(ansFileName,false,tmpAns);
				bRet = true;
			}
			cExam.writeLog("setResumePos end.[" + bRet + "]");
			return bRet;
		}
		
		/*
		 * 指定設問IDまでの設問にダミー解答データを作成し、
		 * 全解答データの文字列を返却する
		 */
		public String makeDumAns(String testsetId,String resumePos) {
			// Fills the set with finished dummy records mass by mass until resumePos is reached,
			// or through the whole set for AllCreation, then returns all in-memory records joined
			// with commas. It switches currTestSetId and cTSetData to the given set, and both stay
			// switched after the call.
			String tmpItemId = "";
			String tmpInsId = "";
			boolean endFlg = false;
			HashMap<String,String> retSSHm = new HashMap<String,String>();
			ansData tmpAns = null;
			cExam.writeLog("makeDumAns start.[" + 
							testsetId + "]" + 
							"[" + resumePos + "]"); 
			//テストセットリストの有無
			if(tsetMng.TSetList.containsKey(testsetId)) {
				
				cExam.currTestSetId = testsetId;
				//テストセットデータ取得(パラメータのテストセットID)
				tsetMng.cTSetData = getTSetData(cExam.currTestSetId);
				//カレントのパートの設問リストを取得
				ArrayList<String> tmpPartList = tsetMng.getCurrPartList();
				//パートの設問リストのデータがある
				while(tmpPartList.size() > 0) {
					//処理済みの設問はリストから除去されるので、インデクスは進めない
					for(int j = 0;j < tmpPartList.size();j++) {
						//パートの設問リストのj番目の正題IDを取得
						tmpItemId = tmpPartList.get(j);
						//正題IDの設問リストをカレント設問リストに設定
						tsetMng.cTSetData.currItemList = tsetMng.cTSetData.massItemLst.get(tmpItemId);
						// getCurrItemIdByFNameId resolves the mass to the item id the screen would
						// open, and that id is what resumePos is compared with.
						retSSHm = getCurrItemIdByFNameId(tmpPartList.get(j));
						tmpItemId = retSSHm.get("itemId");
						//解答保存
						this.insAnser(tmpItemId,true);
						//ダミー解答の登録状態を設定
						if(this.ansDList.containsKey(tmpItemId)) {
							tmpAns = this.ansDList.get(tmpItemId);
							tmpAns.regType = "0";
							tmpAns.buttonType = "0";
							tmpAns.updAnsParam();
							this.ansDList.put(tmpItemId,tmpAns);
						}
						//処理済みの正題IDをリストから除去
						tsetMng.rmMassItem(tmpPartList.get(j));
						// rmMassItem removes the head from this same list object, so j-- keeps the
						// loop on index 0 and the next mass slides into it.
						j--;
						//指定した設問IDで終了
						if(resumePos.equals(tmpItemId)) {
							endFlg = true;
							break;
						}
					}
					// When a part runs out, getCurrPartList moves on to the next part's list; an
					// empty result ends the outer loop.
					tmpPartList = tsetMng.getCurrPartList();
					//指定した設問IDに達したら終了
					if(endFlg) {
						break;
					}
				}
			}
			if(resumePos.equals("AllCreation")) {
				// AllCreation also adds the set-level record from insSRAnser, which marks the set
				// as answered.
				insSRAnser(testsetId);
			}
			cExam.writeLog("makeDumAns end.[" + 
					 this.ansList.size() + "]" );
			
			return makeAllAnsFileStr();
		}
		
		/**
		 * 指定の問題ID以後の解答データを、途中状態に変更する
		 */
		public boolean updCurrAns(String resumePos) {
			// Reopens answers from resumePos to the end of ansList: each record from there gets
			// state 3, button 0 and answer time 0. The first task item among them also gets ictFlg
			// 1 and a fresh updateDate, the others ictFlg 0 with their dates unchanged, and the
			// whole file is rewritten. Returns true only when such a task item was found.
			boolean bRet = false;
			boolean chkFlg = false;
			String tmpAnsStr  = "";
			String tmpItemId = "";
			String ansFileName = this.ansDir + this.ansFile;
			cExam.writeLog("updCurrAns start.[" + 
					 resumePos + "]" );
			//当該設問IDのデータが有る場合に処理を行う
			if(this.ansList.contains(resumePos)) {
				//当該設問ID以後の設問データの登録状態を途中に設定
				for(int i = 0; i < this.ansList.size(); i++) {
					tmpItemId = this.ansList.get(i);
					//指定設問と同じならマーク
					if(tmpItemId.equals(resumePos) || chkFlg) {
						chkFlg = true;
						ansData tmpAns = this.ansDList.get(tmpItemId);
						//最初のタスク設問のみタスクデータとして更新
						if(!bRet && this.decTaskById(tmpItemId)) {
							if(this.decTaskById(tmpItemId)) {
								cExam.writeLog("updCurrAns Current Task.[" + 
										 tmpItemId + "]" );
								tmpAns = this.ansDList.get(tmpItemId);
								tmpAns.answerTime = "0";
								//状態の変更
								tmpAns.regType = "3";
								tmpAns.buttonType = "0";
								tmpAns.ictFlg = "1";
								try {
									// Waiting one second before reading the clock makes this
									// timestamp, which has one-second resolution, later than any
									// taken before the call, which lets the restore pick its mass
									// as restMass.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									//待機中断は無視
								}
								tmpAns.updateDate = cExam.getDateStr("yyyy-MM-dd HH:mm:ss");
								tmpAns.updAnsParam();
								bRet = true;
							}
						} else {
							cExam.writeLog("updCurrAns othre.[" + 
											tmpItemId + "]" );
							tmpAns.answerTime = "0";
							//状態の変更
							tmpAns.regType = "3";
							tmpAns.buttonType = "0";
							tmpAns.ictFlg = "0";
							tmpAns.updAnsParam();
						}
					}
				}
				//全解答データを文字列に変換
				tmpAnsStr = makeAllAnsFileStr();
				//ファイルを更新
				cExam.writeFile(ansFileName,false,tmpAnsStr);
			}
			cExam.writeLog("updCurrAns end.[" + 
					 bRet + "]" );
			return bRet;
		}
		
		/**
		 * 保持している全解答データを文字列に変換する
		 */
		public String makeAllAnsFileStr() {
			// Joins every record in ansList order, each followed by a comma, the same format the
			// file is split on; records only in ansDList, such as the end record, are left out.
			String retStr = "";
			for(int i = 0; i < this.ansList.size(); i++) {
				retStr += this.ansDList.get(ansList.get(i)).ansParam + ",";
			}
			return retStr;
		}
		
		/*
		 * 問診解答の初期データ作成
		 */
		public void insQAnswer() {
			// Creates the questionnaire file once: nothing happens without a Q set or when qAns
			// was already parsed from text (initFlg). Items of every Q set are numbered with one
			// counter k across sets, skipping item types 0 and 1; types 0, 2, 3 in one set give
			// k=0 and k=1 with questionNo 1 and 2. The text is parsed back through ansQuestData,
			// which sets initFlg, and written whole.
			String tmpSetId = "";
			String tmpParam = "";
			ArrayList<String> tmpArr = getSectionSetList("Q");
			cExam.writeLog("insQAnswer start.size[" + 
					 tmpArr.size() + "]" );

	    	if(tmpArr.size() == 0) {
	    		cExam.writeLog("insQAnswer end." );
	    		return;
	    	}
	    	
			if(this.qAns.initFlg) {
				cExam.writeLog("insQAnswer end.alredy inited" );
	    		return;
	    	}
			
			this.qAns = new ansQuestData();
			String tmpDate = cExam.getDateStr(qAns.dateformat);
			tmpParam = "examId=" + cExam.currExamId + "&regType=" + "3";
			int k = 0;
			for(int i = 0; i < tmpArr.size(); i++) {
				tmpSetId = tmpArr.get(i);
				cExam.writeLog("insQAnswer testsetId[" + tmpSetId + "]" );
				ArrayList<String> questItemOrder = getTSetData(tmpArr.get(i)).questItemOrder;
				HashMap<String,HashMap<String,String>> questItemList = getTSetData(tmpArr.get(i)).questItemList;
				cExam.writeLog("insQAnswer jsize[" + questItemOrder.size() + "]" );

				for(int j = 0; j < questItemOrder.size(); j++) {
					//設問種別0,1以外の場合に設定する
					if(!(questItemList.get(questItemOrder.get(j)).get("itemType").equals("0") || questItemList.get(questItemOrder.get(j)).get("itemType").equals("1"))){
						tmpParam += "&item[" + k + "][itemId]=" + questItemOrder.get(j) +
							  "&item[" + k + "][testSetId]=" + tmpSetId +
							  "&item[" + k + "][sectionId]=" + "Q" +
							  "&item[" + k + "][questionNo]=" + (k + 1) +
							  "&item[" + k + "][answer]=";
						k++;
					}
				}
			}
			
			tmpParam += "&dummyFlg=0" +
						"&insertDate=" + tmpDate +
						"&updateDate=" + tmpDate;
		
			this.qAns = new ansQuestData(tmpParam);
			cExam.writeFile(this.ansDir + this.ansQFile, false,this.qAns.ansParam);
			cExam.writeLog("insQAnswer end." );
			return;
		}

		/*
		 * 質問紙解答更新
		 */
		public void updQAnser(String arrData) {
			// An empty execIFMeth value from the page marks an en-route update, which
			// ansQuestData.update applies by item id without checkbox handling; the whole
			// questionnaire text is rewritten each time.
			cExam.writeLog("updQAnser start." );
			String tmpEIF = getLoadMethod("execIFMeth");
			boolean enroute = false;
			//実行メソッドが無い場合は経由画面
			if(tmpEIF.equals("")) {
				enroute = true;
			}
			this.qAns.update(arrData,enroute);
			cExam.writeFile(this.ansDir + this.ansQFile, false,this.qAns.ansParam);
			cExam.writeLog("updQAnser end." );
			return;
		}
		
		/*
		 * 解答データの基本クラス
		 */
		public class ansDataBase {
			/**
			 * Fields shared by item records and the questionnaire record; dateformat gives
			 * timestamps to the second.
			 */
			public String examId = "";
			public String regType = "";
			public String insertDate = "";
			public String updateDate = "";
			public String ansParam = "";
			public String dummyFlg = "";
			public String dateformat = "yyyy-MM-dd HH:mm:ss";
			/**
			 * Reads one key from a key=value string such as ansParam through the host's parser, so
			 * fields of posted data can be checked before a record is looked up.
			 */
			public String getParamData(String key , String arrData) {
				HashMap<String,String> mParam = cExam.getTextParamArray(arrData);
				return cExam.getValue(key,mParam);
			}
		}
		
		/*
		 * 設問解答データ保持用クラス
		 */
		public class ansData extends ansDataBase {
			/**
			 * One answer record; every field is a string, and ansParam mirrors them after each
			 * updAnsParam call.
			 */
			public String itemId = "";
			public String answer = "";
			public String answerTime = "";
			public String buttonType = "";
			public String testSetId = "";
			public String massItemId = "";
			public String questionNo = "";
			public String part = "";
			public String current = "";
			public String parameter = "";
			public String ictFlg = "";
			/*
			 * コンストラクタ1
			 */
			ansData() {
			} 
			/*
			 * コンストラクタ2
			 */
			ansData(String pItemId,String pMassItemId) {
				// New open record (state 3) for the current set and part. questionNo is the size
				// of qAnsList when the item is in it, which for an id appended just before is its
				// 1-based position, such as 5 after joining a list of four; other items get 0 and
				// sendExamAns skips them. current counts task masses of the part so far, and a
				// null currParam gives parameter 0.
				this.examId = cExam.currExamId;
				this.itemId = pItemId;
				this.answer = "";
				this.answerTime = "0";
				this.regType = "3";
				this.buttonType = "0";
				this.testSetId = cExam.currTestSetId;
				this.massItemId = pMassItemId;
				this.questionNo =(qAnsList.contains(pItemId))?qAnsList.size()+"":"0";
				this.part = currPart;
				this.current = tAnsList.size() + "";
				this.parameter = (Objects.nonNull(currParam))?currParam:"0";
				this.ictFlg = "0";

				this.dummyFlg = "0";
				this.insertDate = cExam.getDateStr(this.dateformat);
				this.updateDate = cExam.getDateStr(this.dateformat);
				this.updAnsParam();
			}
			/*
			 * コンストラクタ3
			 */
			ansData(String arrData) {
				// Rebuilds a record from one stored string; ansParam is then regenerated in the
				// fixed field order rather than copied.
				HashMap<String,String> mParam = cExam.getTextParamArray(arrData);
				this.examId = cExam.getValue("examId",mParam);
				this.itemId = cExam.getValue("itemId",mParam);
				this.answer = cExam.getValue("answer",mParam);
				this.answerTime = cExam.getValue("answerTime",mParam);
				this.regType = cExam.getValue("regType",mParam);
				this.buttonType = cExam.getValue("buttonType",mParam);
				this.testSetId = cExam.getValue("testSetId",mParam);
				this.massItemId = cExam.getValue("massItemId",mParam);
				this.questionNo = cExam.getValue("questionNo",mParam);
				this.part = cExam.getValue("part",mParam);
				this.current = cExam.getValue("current",mParam);
				this.parameter = cExam.getValue("parameter",mParam);
				this.ictFlg = cExam.getValue("ictFlg",mParam);

				this.dummyFlg = cExam.getValue("dummyFlg",mParam);
				this.insertDate = cExam.getValue("insertDate",mParam);
				this.updateDate = cExam.getValue("updateDate",mParam);
				this.updAnsParam();
			}
			/**
			 * 
			 * アップデート実行メソッド
			 * @param arrData url&形式の文字列
			 */
			public void update(String arrData) {
				// Takes only the posted answer fields and stamps a new updateDate; testSetId,
				// massItemId, questionNo, part, current, parameter, ictFlg and dummyFlg keep their
				// values.
				HashMap<String,String> mParam = cExam.getTextParamArray(arrData);
				this.examId = cExam.getValue("examId",mParam);
				this.itemId = cExam.getValue("itemId",mParam);
				this.answer = cExam.getValue("answer",mParam);
				this.answerTime = cExam.getValue("answerTime",mParam);
				this.regType = cExam.getValue("regType",mParam);
				this.buttonType = cExam.getValue("buttonType",mParam);
				this.updateDate = cExam.getDateStr(this.dateformat);
				this.updAnsParam();
			}
			/*
			 *	文字列のデータを更新
			 */
			public void updAnsParam() {
				// Raw values in a fixed order; this text is what the file holds and what
				// setAnsFilePoss and setResumePos search for, so it must be rebuilt after any
				// field change before writing.
				this.ansParam = "examId=" + this.examId +
						  "&itemId=" + this.itemId +
						  "&answer=" + this.answer +
						  "&answerTime=" + this.answerTime +
						  "&regType=" + this.regType +
						  "&buttonType=" + this.buttonType +
						  "&testSetId=" + this.testSetId +
						  "&massItemId=" + this.massItemId +
						  "&questionNo=" + this.questionNo +
						  "&part=" + this.part +
						  "&current=" + this.current +
						  "&parameter=" + this.parameter +
						  "&ictFlg=" + this.ictFlg +
						  "&dummyFlg=" + this.dummyFlg +
						  "&insertDate=" + this.insertDate +
						  "&updateDate=" + this.updateDate +
						  "";
				cExam.writeLog("andData updAnsParam param[" +
						this.ansParam + "]" );
			}
			/*
			 * 送信用エンコードデータ
			 */
			public String getEncAnsParam() {
				// Same field order as ansParam, with each value URL-encoded for posting.
				String retStr = "examId=" + cExam.urlEncode(this.examId) +
								  "&itemId=" + cExam.urlEncode(this.itemId) +
								  "&answer=" + cExam.urlEncode(this.answer) +
								  "&answerTime=" + cExam.urlEncode(this.answerTime) +
								  "&regType=" + cExam.urlEncode(this.regType) +
								  "&buttonType=" + cExam.urlEncode(this.buttonType) +
								  "&testSetId=" + cExam.urlEncode(this.testSetId) +
								  "&massItemId=" + cExam.urlEncode(this.massItemId) +
								  "&questionNo=" + cExam.urlEncode(this.questionNo) +
								  "&part=" + cExam.urlEncode(this.part) +
								  "&current=" + cExam.urlEncode(this.current) +
								  "&parameter=" + cExam.urlEncode(this.parameter) +
								  "&ictFlg=" + cExam.urlEncode(this.ictFlg) +
								  "&dummyFlg=" + cExam.urlEncode(this.dummyFlg) +
								  "&insertDate=" + cExam.urlEncode(this.insertDate) +
								  "&updateDate=" + cExam.urlEncode(this.updateDate) +
								  "";
				return retStr;
			}
		}
		
		/*
		 * 質問紙型データ保持用クラス
		 */
		public class ansQuestData extends ansDataBase {
			//設問単位のデータ
			public HashMap<String,HashMap<String,String>> itemData;
			//初期化済みフラグ
			public boolean	initFlg;

			/*
			 * コンストラクタ1
			 */
			ansQuestData() {
				// An empty questionnaire record with initFlg false, so insQAnswer may still create
				// one.
				this.itemData = new HashMap<String,HashMap<String,String>>();
				this.initFlg = false;
			} 
			/*
			 * コンストラクタ2
			 */
			ansQuestData(String arrData) {
				// Parses a questionnaire string: top-level keys fill the base fields and keys of
				// the form item[n][field] fill itemData under the string key n. The index is
				// re-read from each key, so HashMap iteration order does not matter; for
				// item[12][itemId] the text between item[ and the first ] gives 12. Answers are
				// URL-decoded on the way in and the input text is kept as ansParam.
				cExam.writeLog("ansQuestData start." );
				int i = 0;
				String tVal = "";
				HashMap<String,String> mParam = cExam.getTextParamArray(arrData);
				HashMap<String,String> tmpItem = null;
				/*
				 * 設問単位のデータをテキストデータから取り込む
				 */
				this.itemData = new HashMap<String,HashMap<String,String>>();
				for (String key : mParam.keySet()) {
					//キーの評価
					switch (key) {
			            case KeyExamId:
			            	examId = mParam.get(key);    
			            	break;
			            case "regType":
			            	regType = mParam.get(key);    
			            	break;
			            case "insertDate":
			            	insertDate = mParam.get(key);    
			            	break;
			            case "updateDate":
			            	updateDate = mParam.get(key);    
			        	 	break;
			            case "dummyFlg":
			            	dummyFlg = mParam.get(key);    
			        	 	break;
					 }
					//設問部分は先頭が item[ となっているので
					//項目ごとに取り込む
					if(-1 == key.indexOf("item[")) {
						continue; 
					}
					//item[に続く数値を取得
					int ikeyLen = "item[".length();
					if(!key.startsWith("item[" + i + "]")) {
						i = Integer.parseInt(key.substring(ikeyLen,key.indexOf("]")));
					}
					//値を取得
					tVal = mParam.get(key);
					//tmpItem(HashMap)毎に取り込む
					if(itemData.containsKey(i + "")) {
						tmpItem = itemData.get(i + "");
					}
					else {
						tmpItem = new HashMap<String,String>();
					}
					//各パラメータをtmpItemに取り込む
					if(-1 != key.indexOf("itemId")) {
						tmpItem.put("itemId",tVal);
					}
					else if(-1 != key.indexOf("testSetId")) {
						tmpItem.put("testSetId",tVal);
					}
					else if(-1 != key.indexOf("sectionId")) {
						tmpItem.put("sectionId",tVal);
					}
					else if(-1 != key.indexOf("questionNo")) {
						tmpItem.put("questionNo",tVal);
					}
					else if(-1 != key.indexOf("answer")) {
						tmpItem.put("answer",cExam.urlDecode(tVal));
					}
					//itemDataに追加
					itemData.put(i + "",tmpItem);
				}
				// 文字列は受け取ったまま保持し、初期化済みフラグをセット
				ansParam = arrData;
				initFlg = true;
				cExam.writeLog("ansQuestData end." );
			} 
			
			/**
			 * 
			 * アップデート実行メソッド
			 * @param arrData パラメータ文字列(キーと値は分割後にデコードする)
			 * @param enroute 経由画面からの更新の場合true
			 */
			public void update(String arrData,boolean enroute) {
				// Keys and values are URL-decoded after splitting. Base keys other than regType
				// are ignored and every other key is treated as an item id whose answer is
				// replaced. Outside en-route mode a key ending in [] is trimmed to its item id,
				// its value appended after a comma to any held value, and applied after the loop.
				// itemData must use keys 0 to size-1.
				HashMap<String,String> mParam = new HashMap<String,String>();
				for (Map.Entry<String,String> ent : cExam.getTextParamArray(arrData).entrySet()) {
					mParam.put(cExam.urlDecode(ent.getKey()),cExam.urlDecode(ent.getValue()));
				}
				HashMap<String,String> tmpAns = new HashMap<String,String>();
				String tmpId = "";
				String tmpStr = "";
				for (String key : mParam.keySet()) {
					//キーの評価
					switch (key) {
					case KeyExamId:
						continue;
					case "regType":
						this.regType = mParam.get(key);
						continue;
					case "insertDate":
						continue;
					case "updateDate":
						continue;
					}

					//経由の更新の場合
					if(enroute) {
						for(int i = 0;i  < this.itemData.size();i++) {
							//一致するようなら更新
							if(key.equals(itemData.get(i + "").get("itemId")))	{
								itemData.get(i + "").put("answer",mParam.get(key));
							}
						}
						continue;
					}
										
					//チェックボックスの場合は複数値をカンマ区切りで連結
					if(-1 != key.indexOf("[]")) {
						tmpId = key.substring(0,key.length() - 2);
						if(tmpAns.containsKey(tmpId)) {
							tmpStr = tmpAns.get(tmpId) + "," + mParam.get(key);
						}
						else {
							tmpStr = mParam.get(key);
						}
						tmpAns.put(tmpId,tmpStr);
					}
					else {
						for(int i = 0;i  < this.itemData.size();i++) {
							//一致するようなら更新
							if(key.equals(itemData.get(i + "").get("itemId")))	{
								itemData.get(i + "").put("answer",mParam.get(key));
							}
						}
						continue;
					}
				}
				//チェックボックスの解答を設定
				for (String key : tmpAns.keySet()) {
					for(int i = 0;i  < this.itemData.size();i++) {
						//一致するようなら更新
						if(key.equals(itemData.get(i + "").get("itemId")))	{
							itemData.get(i + "").put("answer",tmpAns.get(key));
						}
					}
				}
				this.updateDate = cExam.getDateStr(this.dateformat);
				// ansParam is rebuilt with encoded answers, matching what the string constructor
				// decodes.
				this.ansParam = mkansParam();
			}
			
			/*
			 * ansParamのデータ作成
			 */
			private String mkansParam(){
				// Only answers are encoded here, as the parsing constructor decodes only answers.
				String retStr = "";
				retStr += "examId=" + this.examId + "&regType=" + this.regType;
				for(int i = 0; i < this.itemData.size(); i++) {
						   retStr += "&item[" + i + "][itemId]=" + this.itemData.get(i + "").get("itemId");
						   retStr += "&item[" + i + "][testSetId]=" + this.itemData.get(i + "").get("testSetId");
						   retStr += "&item[" + i + "][sectionId]=" + this.itemData.get(i + "").get("sectionId");
						   retStr += "&item[" + i + "][questionNo]=" + this.itemData.get(i + "").get("questionNo");
						   retStr += "&item[" + i + "][answer]=" + cExam.urlEncode(this.itemData.get(i + "").get("answer"));
				}
				retStr += "&dummyFlg=" + this.dummyFlg + "&insertDate=" + this.insertDate 
										+ "&updateDate=" + this.updateDate;
				return retStr;
			}
			
			/*
			 * 送信用エンコードデータ
			 */
			public String getEncAnsParam() {
				// Fully encoded variant for posting; item order follows the index keys 0 to
				// size-1.
				String retStr = "";
				retStr += "examId=" + cExam.urlEncode(this.examId) + "&regType=" + cExam.urlEncode(this.regType);
				for(int i = 0; i < this.itemData.size(); i++) {
						   retStr += "&item[" + i + "][itemId]=" + cExam.urlEncode(this.itemData.get(i + "").get("itemId"));
						   retStr += "&item[" + i + "][testSetId]=" + cExam.urlEncode(this.itemData.get(i + "").get("testSetId"));
						   retStr += "&item[" + i + "][sectionId]=" + cExam.urlEncode(this.itemData.get(i + "").get("sectionId"));
						   retStr += "&item[" + i + "][questionNo]=" + cExam.urlEncode(this.itemData.get(i + "").get("questionNo"));
						   retStr += "&item[" + i + "][answer]=" + cExam.urlEncode(this.itemData.get(i + "").get("answer"));
				}
				retStr += "&dummyFlg=" + cExam.urlEncode(this.dummyFlg) + "&insertDate=" + cExam.urlEncode(this.insertDate) 
										+ "&updateDate=" + cExam.urlEncode(this.updateDate);
				return retStr;
			}
			
			public String getItemAnswer(String pItemId) {
				// Linear search by item id; an id not present gives the empty string.
				String retStr = "";
				cExam.writeLog("getItemAnswer start." );
				for(int i = 0;i < this.itemData.size(); i++) {
					if(pItemId.equals(this.itemData.get(i + "").get("itemId"))) {
						retStr = this.itemData.get(i + "").get("answer");
						break;
					}
				}
				cExam.writeLog("getItemAnswer end." );
				return retStr;
			}
		}
	}
	
	/*
	 * 本体側の実行パラメータを設定
	 */
	public RLWExamManage(String examId, cbtRLWExam pExam) {
		// Full start-up for a known exam id. Order matters: currExamId is set before
		// answerManage() builds the _ans and _qans names, the placeholder answerManage exists
		// before readAllTestSet, and setAnsFilePoss runs last because it reads tsetMng and
		// restMass.
		this.cExam = pExam;
		//テストセットディレクトリ設定
		this.testSetDir = pExam.ifDir + "testset/";
		//問題ディレクトリ設定
		this.itemDir = pExam.ifDir + "item/";
		this.cExam.currExamId = examId;
		this.ansMng = new answerManage(true);
		cExam.readAllTestSet(examId);
		//テストセットIDリストを設定
		ArrayList<String> tmpTSetIdList = new ArrayList<String>();
		// currUserTSet is copied into a new list before testSetManage is built.
		for(int i = 0; i < cExam.currUserTSet.size(); i++) {
			tmpTSetIdList.add(cExam.currUserTSet.get(i));
		}
		//試験セットクラス初期化
		this.tsetMng = new testSetManage(tmpTSetIdList);
		//解答情報クラス初期化
		this.ansMng = new answerManage();

		//解答ファイル位置情報の取得
		this.ansMng.setAnsFilePoss();
		
	}
	
	/*
	 * 本体側の実行パラメータを設定
	 */
	public RLWExamManage(cbtRLWExam pExam) {
		// Light constructor: only the directories are set, and tsetMng and ansMng stay null until
		// loadExamineeInfo succeeds.
		this.cExam = pExam;
		//テストセットディレクトリ設定
		this.testSetDir = pExam.ifDir + "testset/";
		//問題ディレクトリ設定
		this.itemDir = pExam.ifDir + "item/";
	}
	
	/*
	 * 中断位置リストの取得
	 * 
	 */	
	public ArrayList<HashMap<String,String>> getResumePosList(String examId,String testSetId,String apply_id,String year,String kaiji) {
		// Builds the resume-point rows for one set, or returns null for an unknown set id. Each
		// row has dispId, dispName (Part plus the second character of the part id, then the task
		// type), ansFlg 1 when a record exists for the shown id, and checkFlg on for a part's
		// first row or an answered one.
		ArrayList<HashMap<String,String>> retLineArray = null;
		String strDispId = "";
		String strDispPart = "";
		String strDispTask = "";
		String strAnsFlg = "0";
		String strChkFlg = "on";
		boolean bAnsFlg = false;
		cExam.writeLog("getResumePosList start." +
						"[" + examId + "]" +
						"[" + testSetId + "]" );
		
		String tmpSecName = cExam.getSectionInfoByTSetId(testSetId,"sectionName");

		if(this.tsetMng.TSetList.containsKey(testSetId)) {
			
			retLineArray = new  ArrayList<HashMap<String,String>>();
			//テストセットデータの取得
			testSetManage.testSetData tmpSetInfo = this.tsetMng.TSetList.get(testSetId);
			//パート一覧(経由チェック用)
			for(int i = 0;i < tmpSetInfo.resumePartList.size(); i++) {
				// Example: part id R2x gives the label Part2 followed by a space.
				strDispPart = "Part" + tmpSetInfo.resumePartList.get(i).substring(1,2) + " ";
				ArrayList<String> tmpArray = tmpSetInfo.resumePartMassArr.get(tmpSetInfo.resumePartList.get(i));
				ArrayList<String> tmpAnsArray;
				//解答リスト(パートあたり)の設定
				if(this.ansMng.tResAnsList.containsKey(tmpSetInfo.resumePartList.get(i))) {
					tmpAnsArray = this.ansMng.tResAnsList.get(tmpSetInfo.resumePartList.get(i));
				}
				else {
					tmpAnsArray = new ArrayList<String>();
				}
				//解答順と異なる正題IDを後ろに回すための作業用
				ArrayList<String> tmpIdArray = new ArrayList<String>();
				//一覧の設定
				for(int j = 0; j < tmpArray.size(); j++) {
					//正題IDの設定
					strDispId = tmpArray.get(j);
					//タスクの名称の取得
					strDispTask = tmpSetInfo.resumePartMassLst.get(strDispId);
					bAnsFlg = false;
					//解答状態の設定
					strAnsFlg = "0";
					//初期はすべて無効とさせる
					strChkFlg = "off";
					String tmpAnsId = "";
					// Rows are reordered so masses appear in the order they were answered and
					// displaced ones follow. With resume masses [M1,M2] and answered [M2], row 0
					// shows M2 and holds back M1; row 1 adds M2 to the held list and shows M1
					// taken from its head.
					if(j < tmpAnsArray.size()) {
						tmpAnsId = tmpAnsArray.get(j);
					}

					if(j >= tmpAnsArray.size()) {
						//退避した正題IDがある場合は先頭を取り出し、現在の正題IDを退避
						if(tmpIdArray.size() > 0) {
							tmpIdArray.add(strDispId);
							strDispId = tmpIdArray.get(0);
							tmpIdArray.remove(0);
						}
					}
					//解答順と異なる場合
					else if(!tmpAnsArray.get(j).equals(strDispId)) {
						//当該正題IDを退避
						tmpIdArray.add(strDispId);
						//解答順の正題IDに入れ替え
						strDispId = tmpAnsArray.get(j);
					}
					
					if(this.ansMng.ansList.contains(strDispId)) {
						//解答状態の設定
						strAnsFlg = "1";
						bAnsFlg = true;
					}
					//先頭または解答済みの場合は有効にする
					if(j == 0 || bAnsFlg){
						strChkFlg = "on";
					}

					HashMap<String,String> tmpLine = new HashMap<String,String>();
					tmpLine.put("dispId",strDispId);
					tmpLine.put("dispName",strDispPart + strDispTask);
					tmpLine.put("ansFlg",strAnsFlg);
					tmpLine.put("checkFlg",strChkFlg);
					//中断位置リスト
					retLineArray.add(tmpLine);
				}
			}
			/*
			 * パートを含まないセクション(休憩)の場合
			 */
			if(retLineArray.size() == 0 && tmpSecName.equals("\u4f11\u61a9")) {
				// A set with no part rows whose section name matches the escaped literal gets one
				// row for the whole set, answered when the set id is in ansSetIdList; checkFlg is
				// still on because no part row changed it.
				if(this.ansMng.ansSetIdList.contains(testSetId)) {
					//解答状態の設定
					strAnsFlg = "1";
					bAnsFlg = true;
				}
				HashMap<String,String> tmpLine = new HashMap<String,String>();
				tmpLine.put("dispId",testSetId);
				tmpLine.put("dispName",tmpSecName);
				tmpLine.put("ansFlg",strAnsFlg);
				tmpLine.put("checkFlg",strChkFlg);
				//中断位置リスト
				retLineArray.add(tmpLine);
			}
		}
		
		return retLineArray;
	}
	
    /*
     * 中断位置の再設定
     * resumePos:テストセットID+区切り文字+再開位置
     */
	public boolean setResumePos(String examId,String resumePos) {
		// resumePos is a test set id, one separator character and the position; the first id of
		// currUserTSet found anywhere in it is cut off, so T01_I5 with set T01 leaves I5. After a
		// successful cut to an item, state is re-read from the file and updCurrAns reopens records
		// from that item on; AllDelete and AllCreation stop after the file update.
		boolean bRet = false;
		String tmpId = "";
		String tmpSecName = "";
		cExam.writeLog("setResumePos start." +
				"[" + examId + "]" +
				"[" + resumePos + "]" );
		for(int i = 0; i < cExam.currUserTSet.size(); i++) {
			tmpId = cExam.currUserTSet.get(i);
			//テストセットIDが含まれるか
			if(-1 != resumePos.indexOf(tmpId)) {
				resumePos = resumePos.substring(tmpId.length() + 1,resumePos.length());
				
				tmpSecName = cExam.getSectionInfoByTSetId(tmpId,"sectionName");
				
				//解答データ更新
				bRet = this.ansMng.setResumePos(examId,tmpId,resumePos);
				//更新OK&全削除・全作成以外の場合
				if(bRet && !(resumePos.equals("AllDelete") ||
							resumePos.equals("AllCreation"))) {

					//解答情報の再生成
					this.ansMng = new answerManage();
					//休憩セットの場合は最後の解答設問IDを再開位置とする
					if(tmpSecName.equals("\u4f11\u61a9")) {
						// For a set whose section name matches the escaped literal, the last
						// restored record becomes the position; ansList must not be empty here.
						resumePos = this.ansMng.ansList.get(this.ansMng.ansList.size() - 1);
					}
					this.ansMng.updCurrAns(resumePos);
				}
				break;
			}
		}
		cExam.writeLog("setResumePos end." +
				"[" + bRet + "]" );
		return bRet;
	}
    
    /*
     * 解答結果送信
     * 送信パラメータ：
     *   解答データ(examId,itemId,answer,answerTime,regType,buttonType,testSetId,massItemId,
     *   questionNo,part,current,parameter,ictFlg,dummyFlg,insertDate,updateDate)
     *   &appSendTime=送信日時
     *   &rlwpassword=パスワード
     * 応答にresponsCodeと成功コードが含まれる場合に成功とする
     */
	public boolean sendExamAns(String examId,String password,String sendUrl) {
		// Posts each record with a non-zero questionNo in ansList order, then the questionnaire
		// record if it has items. A post succeeds only when the reply contains both responsCode
		// and I0001; each is tried at most three times with timeout 10000, and the first record
		// that still fails stops all sending and gives false.
		boolean bRet = true;
		answerManage.ansData tmpAns = null;
		answerManage.ansQuestData tmpQAns = null;
		String tmpSendParam = "";
		// The encoded send time and password are appended to every post.
		String tmpComParam = 	"&appSendTime=" + cExam.urlEncode(cExam.getDateStr("yyyy-MM-dd HH:mm:ss")) +
								"&rlwpassword=" + cExam.urlEncode(password);
		String tmpRet = "";
		int eCount = 0;
		cExam.writeLog("sendExamAns start." +
				"[" + examId + "]" +
				"[" + sendUrl + "]");
		//
		//試験解答送信
		//		
		for(int i = 0;i < this.ansMng.ansList.size(); i++) {
			//解答データの取得
			tmpAns = this.ansMng.ansDList.get(this.ansMng.ansList.get(i));
			//問題番号がある場合
			if(!tmpAns.questionNo.equals("0")){
				tmpSendParam = tmpAns.getEncAnsParam() + tmpComParam;
				//3回まで再送
				for(eCount = 0;eCount < 3;eCount++) {
					tmpRet = cExam.sendHttpClient(
							sendUrl,//送信先URL
							"POST",//メソッド
							"application/x-www-form-urlencoded",//送信データフォーマット
							10000,//TimeOut
							tmpSendParam);//パラメタ(エンコーディングしたパラメタ)
					//レスポンスコードおよび成功コードの有無をチェック
					bRet = (-1 != tmpRet.indexOf("responsCode") && -1 != tmpRet.indexOf("I0001"))?true:false;
					if(bRet) {
						break;
					}
					cExam.writeLog("sendExamAns Answer send error retry.[" + examId + "]"
											+ "[" + tmpAns.itemId + "]"
											+ "[" + eCount + "]" );
				}
				//１レコードでも失敗している場合はループ抜ける(リトライ済み)
				if(!bRet) {
					break;
				}
			}
		}
		//
		//質問紙解答送信
		//
		if(bRet) {
			tmpQAns = this.ansMng.qAns;
			tmpSendParam = tmpQAns.getEncAnsParam() + tmpComParam;
			//設問あり
			if(tmpQAns.itemData.size() > 0) {
				//3回まで再送
				for(eCount = 0;eCount < 3;eCount++) {
					tmpRet = cExam.sendHttpClient(
							sendUrl,//送信先URL
							"POST",//メソッド
							"application/x-www-form-urlencoded",//送信データフォーマット
							10000,//TimeOut
							tmpSendParam);//パラメタ(エンコーディングしたパラメタ)

					//レスポンスコードおよび成功コードの有無をチェック
					bRet = (-1 != tmpRet.indexOf("responsCode") && -1 != tmpRet.indexOf("I0001"))?true:false;
					//成功したらループを抜ける
					if(bRet) {
						break;
					}
					cExam.writeLog("sendExamAns Questionnaire send error retry.[" + examId + "]"
											+ "[" + eCount + "]" );
				}
			}
		}

		cExam.writeLog("sendExamAns end.[" + bRet + "]");
		return bRet;
	}
	
	/*
	 * ログインチェック実施
	 */
	public String chkLogin(String examId,String password) {
		// Returns an empty string for a successful login, otherwise the host's message for the
		// login code. loadExamineeInfo does the lookup and resets the managers on result 1; when
		// currExamId was empty before the call, a failed login resets the host's id state.
		String strRetErr = "";
		String tmpExamId = cExam.currExamId;

		cbtExamBase.loginDoneSuccessfully = true;
		Map<String,Object> examInfo = this.loadExamineeInfo(examId,password);
		String loginCode = examInfo.get(KeyLoginCode).toString();
		String result = null;
		if(examInfo.get("result") != null) 
			result = examInfo.get("result").toString();
		if (result != null && result.equals("1")) {
			//ログインＯＫ
			cExam.writeLog("chkLogin login OK." +
					"currExamId[" + cExam.currExamId + "]" +
					"currTestSetId[" + cExam.currTestSetId + "]" );

			//ファイルサイズチェック済とする
			cbtExamBase.isFileSizeCheckCompleted = true;
			cbtRLWExam.file_name = null;
			
			cExam.writeLog("cbtExamBase.statusCode..........chkLogin()" +cbtExamBase.statusCode);
			//試験開始済みの状態の場合
			if (cbtExamBase.statusCode != null &&
				!cbtExamBase.statusCode.equals("NA") &&
				!cbtExamBase.statusCode.equals("S016")) {
				// Any status other than null, NA or S016 marks the exam as started and stores the
				// credentials on the host.
				cExam.writeLog("cExam.isStartedExam............" +cExam.isStartedExam);
				cExam.isStartedExam = true;
				cExam.examID = examId;
				cExam.password = password;
				cExam.writeLog("cExam.isStartedExam>>>>>>>>>>>>" +cExam.isStartedExam);
			}
			//未開始の場合
			if(!cExam.isStartedExam) {
				cExam.writeLog("isStartedExam" + cExam.isStartedExam);
				cExam.examID = examId;
				cExam.password = password;
			}
		}	
		
		cExam.writeLog("chkLogin login.sprLoginChk[" + loginCode + "]" );
		// Success needs a result other than 0 together with login code I0001: result 1 with I0001
		// returns empty, while result 0 or any other code falls through to the error message.
		if(result == null || !result.equals("0")) {
			//ログインOKの場合はエラーなし
			if(loginCode.equals("I0001")) {
				return strRetErr;
			}
		}
		strRetErr = cExam.getLoginErrMess(loginCode);
		
		//初回の場合は本体の情報をリセット
		if (tmpExamId.equals("")) {
			cExam.initCurrIdInfo();
		}
		 
		return strRetErr;
	}
	
	/*
	 * 試験状態をファイルから読み込む
	 */
	public SPKExamTestState loadTestState(String _login_id) {
        // Deserializes an SPKExamTestState from state_ plus the login id under the results
        // directory; a missing file or any read or cast failure is logged and gives null, and
        // try-with-resources closes both streams.
        cExam.writeLog("loadTestState:" + _login_id);
        String path = CommonConstant.APPLICATION_DIRECTORY
                    + "/cbt/testResults/"
                    + "spkexam"
                    + "/"
                    + "state_"
                    + _login_id;
        try (FileInputStream fis = new FileInputStream(path);
            ObjectInputStream ois = new ObjectInputStream(fis)) {
        	return (SPKExamTestState) ois.readObject();
        } catch (FileNotFoundException e) {
            cExam.writeLog("loadTestState: TestState file not found: " + path);
        } catch (Throwable e) {
            // 失敗処理
            cExam.writeLog(e);
        }
        return null;
	}

	/*
	 * 試験ログインのための情報を読み込む
	 */
	public Map<String,Object> loadExamineeInfo(String examId,String password) {
		// On result 1 the answer manager is rebuilt from the files, set management is recreated
		// and the write offset is set, in that order, before the host stores the current exam
		// data. A restored last item equal to KeyExamEnd clears currTestSetId, so a finished exam
		// is stored with an empty set id.
		cExam.writeLog("loadExamineeInfo start.");
		//受験者情報を取得
		Map<String,Object> examInfo = cExam.getExamUserInfo(examId,password,"",false);

		// The login code must be present in the map; a missing one makes toString throw
		// NullPointerException here.
		examInfo.get(KeyLoginCode).toString();
		String result = null;
		if(examInfo.get("result") != null) 
			result = examInfo.get("result").toString();
		cExam.writeLog("result: " + result);
		if (result != null && result.equals("1")) {
			// The testSetManage constructor below sets userSubject to Speaking, so this empty
			// value does not last.
			this.userSubject = "";
			this.ansMng = new answerManage();
			ArrayList<String> tmpTSetIdList = new ArrayList<String>();
			cExam.writeLog("exam_set_id: " + examInfo.get("exam_set_id"));
			tmpTSetIdList.add(examInfo.get("exam_set_id").toString());
			cExam.writeLog("tmpTSetIdList: " + tmpTSetIdList);
			//試験セットクラス初期化
			this.tsetMng = new testSetManage(tmpTSetIdList);
			//解答ファイル位置情報の取得
			this.ansMng.setAnsFilePoss();
			//試験終了済みの場合はカレントのテストセットIDをクリア
			if(this.ansMng.restItem.equals(KeyExamEnd)) {
				cExam.currTestSetId = "";
			}

			// Missing apply_id, exam_year or exam_kaiji values are stored as empty strings.
			String applyIdFromAPI = examInfo.get("apply_id") != null ? examInfo.get("apply_id").toString() : "";
			String yearAPI = examInfo.get("exam_year") != null ? examInfo.get("exam_year").toString() : "";
			String kaijjiAPI = examInfo.get("exam_kaiji") != null ? examInfo.get("exam_kaiji").toString() : "";
		
			//試験の基本情報保存
			cExam.writeCurrentExamData(cExam.currExamId,cExam.currTestSetId,applyIdFromAPI,yearAPI,kaijjiAPI);
		}
		cExam.writeLog("loadExamineeInfo end.");
		return examInfo;
	}

	/*
	 * 指定テストセットのデータ取得処理
	 * テストセットデータ無い場合ダミーデータをレスポンス
	 */
	public testSetManage.testSetData getTSetData(String testsetId) {
		// Returns the stored data for the id, or a fresh empty testSetData from a throwaway
		// testSetManage; callers detect the fallback by its empty sectionId.
		cExam.writeLog("getTSetData start[" + testsetId + "]" );
		testSetManage tmpTSM = new testSetManage();
		testSetManage.testSetData tmpSetInfo = tmpTSM.cTSetData;
		//テストセットリストの設定
		if(this.tsetMng.TSetList.containsKey(testsetId)) {
			tmpSetInfo = this.tsetMng.TSetList.get(testsetId);
		}
		cExam.writeLog("getTSetData end." + tmpSetInfo);
 		 
		return tmpSetInfo;
 	}

	/*
	 * テストの全体の実行ステータスを取得
	 * 
	 */
	public String getExamStatus() {
		return this.getExamStatus(false);
	}
	
	/**
	 * Maps the host status code: null or S001 gives 00, S007 and S019 to S023 give 20, and any
	 * other code gives 10.
	 */
	public String getExamStatus(boolean chkDetail) {
		String retStr = ESNStart;
		String statCode  = cbtExamBase.statusCode;
		cExam.writeLog("statCode : in getExamStatus>>>>>>>>>>" + statCode);
		if(statCode != null ) {
			if(!statCode.equals("S007") && !statCode.equals("S019") && !statCode.equals("S020") &&
				!statCode.equals("S021") && !statCode.equals("S022") && !statCode.equals("S023")) {
				if(!statCode.equals("S001")) {
					retStr = ESStarted;
				} else {
					retStr = ESNStart;
				}
			} else {
				retStr = ESEnded;
			}
		}
			
		cExam.writeLog("getExamStatus end.status[" + retStr + "]");
		return retStr;
	}

	/*
	 * セクションIDを指定して、設定されている情報のテストセットIDリスト取得
	 */
	public ArrayList<String> getSectionSetList(String pKind) {
		// Keeps TSetIdOrder order; ids that fall back to empty data match only an empty pKind.
		cExam.writeLog("getSectionSetList start.[" + 
				  pKind + "]" );
		//セクションIDに紐づく試験セットのリストを作成
		ArrayList<String> retArr = new ArrayList<String>();
		for(int i = 0;i < this.tsetMng.TSetIdOrder.size();i++) {
			String tsetId = this.tsetMng.TSetIdOrder.get(i);
			testSetManage.testSetData tmpTSD = getTSetData(tsetId);
			if(tmpTSD.sectionId.equals(pKind)) {
				cExam.writeLog("getSectionSetList index[" + i
						+ "]setId[" + tsetId + "]"
						+ "sectionName[" + tmpTSD.sectionName + "]"
						+ "" );
				retArr.add(tsetId);
			}
		}
		cExam.writeLog("getSectionSetList end.");
		return retArr;
	}
	
	/*
	 * 画面側の変数から処理方法を取得
	 */
	public String getLoadMethod(String varName) {
		// An empty name means currIFMeth. strMVal is cleared, then the page script is asked to
		// pass the named variable to setJVar as strMVal; whatever strMVal holds afterwards is
		// returned, so an unset value gives the empty string.
		if(varName.equals(""))
			varName = "currIFMeth";
		cExam.writeLog("getLoadMethod start. varName[" + 
						varName + "]" );
		cExam.strMVal = "";
		cExam.engine.executeScript("window.app.setJVar('strMVal', " + varName + ");");
		cExam.writeLog("getLoadMethod end.[" + 
						cExam.strMVal + "]" );

			
		return cExam.strMVal;
	}

	/*
	 * 処理方法に応じた返却文字列の作成
	 *
	 */
	public String getRetText() {
		// Builds the reply for the page's current method: getSectionData returns the set text,
		// getViewData picks the next mass, records it through insAnser or the end record and
		// returns the item text, and getFlowData returns a JSON list of timed sections. An empty
		// reply becomes responsCode 3000, and an empty view id first advances to the next set and
		// tries again.
		String strRet = "";
		String itemId = "";
		String loadFile = "";
		String currId = "";
		//	次処理の判断
		String strMethod = getLoadMethod("");
		HashMap<String,String> retSSHm = new HashMap<String,String>();
		cExam.writeLog("getRetText start.[" + strMethod + "]");
		//セクションスタートの場合
		if(strMethod.equals("getSectionData")) {
			//返却ファイルを設定
			loadFile = this.testSetDir + cExam.currTestSetId;
		}
		//設問表示の場合
		else if(strMethod.equals("getViewData")) {
			//次の正題IDを取得
			itemId = this.tsetMng.getNextItemFName(false);
			//カレントの設問IDと返却する設問IDを取得
			retSSHm = getCurrItemIdByFNameId(itemId);
			// currId is the item the screen should be on and itemId the file to load, as resolved
			// by getCurrItemIdByFNameId.
			currId = retSSHm.get("currId");
			itemId = retSSHm.get("itemId");
			//返却ファイルを設定
			loadFile = this.itemDir + itemId;
		}
			
		//返却ファイルの設定がある場合は内容を読み込み
		if(!loadFile.equals("")) {
			strRet = cExam.readFile(loadFile);
		}

		//セクション開始
		if(strMethod.equals("getSectionData")) {
			//読み込んだ内容をそのまま返却
		}
		//設問表示
		else if(strMethod.equals("getViewData")) {
			HashMap<String,String> mParam = new HashMap<String,String>();
			ArrayList<String> tmpItemList = new ArrayList<String>();
			//カレントのテストセットデータを取得
			testSetManage.testSetData tmpTSD = getTSetData(cExam.currTestSetId);
			String currPart = "";
			String strPart = "";
			//
			//	状態設定
			//
			//テストセットの処理完了状態の場合
			if(tmpTSD.sectionId.equals("")){
				//終了ダミーデータの保存
				this.ansMng.insExamEnd();
				// Empty section data means the sets are exhausted: the end record is written and
				// its key replaces the item id.
				itemId = KeyExamEnd;
			}
			else {
				//解答データの追加
				this.ansMng.insAnser(itemId);
			}
		
			if(!tmpTSD.sectionId.equals("")){
				tmpItemList = tmpTSD.currItemList;
			}

			int itemNo = 1;
			// For each item of the current list that has a record, JSON fragments are collected:
			// the last such record sets current, parameter, ictFlg and part, and items whose id
			// occurs in the loaded text get numbered answer and elapsed entries from 1. A
			// parameter of 0 becomes an empty string, other values are inserted unquoted.
			for(int i = 0;i < tmpItemList.size();i++) {
				String tmpId = tmpItemList.get(i);
				if(this.ansMng.ansDList.containsKey(tmpId)) {
					answerManage.ansData tmpAns = this.ansMng.ansDList.get(tmpId);
					currPart = tmpAns.part;
					mParam.put("current","\"current\":\"" + tmpAns.current + "\"");
					if(tmpAns.parameter.equals("0")) {
						mParam.put("parameter","\"parameter\":\"\"");
					}
					else {
						mParam.put("parameter","\"parameter\":" + tmpAns.parameter);
					}
					mParam.put("ictFlg","\"ictFlg\":\"" + tmpAns.ictFlg + "\"");
					mParam.put("currentId","\"currentId\":\"" + currId + "\"");
					// elapsed_T is empty unless the item id has a left-box list; then the record
					// stored under that id supplies its answer time, which updAnser moved there.
					if(!tmpTSD.massLeftLst.containsKey(itemId)) {
						mParam.put("elapsed_T","\"elapsed\":\"\"");
					}
					else if(tmpAns.itemId.equals(itemId)){//自分自身の要素
						mParam.put("elapsed_T","\"elapsed\":\"" + tmpAns.answerTime + "\"");
					}
					//読み込んだ設問データに含まれる設問の場合は解答を設定
					if(-1 != strRet.indexOf(tmpAns.itemId)) {
						mParam.put("answer" + itemNo,
							"\"answer\":\"" + tmpAns.answer + "\"");
						mParam.put("elapsed_I" + itemNo,
							"\"elapsed\":\"" + tmpAns.answerTime + "\"");
						itemNo++;
					}
				}
			}
			// With no current list, as after the end record, every fragment gets an empty value
			// and currentId carries the item id.
			if(tmpItemList.size() == 0){
				mParam.put("current","\"current\":\"\"");
				mParam.put("parameter","\"parameter\":\"\"");
				mParam.put("ictFlg","\"ictFlg\":\"\"");
				mParam.put("currentId","\"currentId\":\"" + itemId + "\"");
				mParam.put("elapsed_T","\"elapsed\":\"\"");
				mParam.put("answer1",
						"\"answer\":\"\"");
				mParam.put("elapsed_I1",
					"\"elapsed\":\"\"");
			}
			

			String tmpPart = "";
			String tmpSep = "";
			//パートがある場合は現在のパートを示す
			if(!currPart.equals("") && Integer.parseInt(currPart) > 0) {
				// Part marker object: vPartOrder [1,2,3] with current part 2 gives
				// {"1":"0","2":"1","3":"0"}; part 0 or no part gives an empty string value
				// instead.
				strPart = "{";
				for(int i = 0;i < tmpTSD.vPartOrder.size();i++) {
					//パートが今回のパートに一致する場合は"1"
					tmpPart = tmpTSD.vPartOrder.get(i);
					strPart += tmpSep + "\"" + tmpPart + "\":";
					if(tmpPart.equals(currPart)){
						strPart += "\"1\"";
					}
					else {
						strPart += "\"0\"";
					}
					tmpSep = ",";
				}
				strPart += "}";
			}
			else {
				strPart = "\"\"";
			}
			
			mParam.put("part","\"part\":" + strPart);
			mParam.put("sectionScheme","\"sectionScheme\":\"1\"");
			
			this.currIctLItem = "";
			// The ictl scan reads entries 1 to size of the item map in currItemInfo; the last one
			// with ictType ictl wins, and none leaves currIctLItem empty for updAnser.
			HashMap<String,Object> baseMap = cExam.jsonToMap(this.currItemInfo);
			//現在の設問情報からICT冠題設問を取得
			HashMap<String,Object> itemMap = cExam.autoCastGet(baseMap,"item");
			for(int i = 1; i <= itemMap.size(); i++){
				HashMap<String,String> itemData = cExam.autoCastGet(itemMap,i + "");
				if(cExam.getValue("ictType",itemData).equals("ictl")) {
					this.currIctLItem = cExam.getValue("itemId",itemData);
				}
			}
			}
			//セクション一覧
			else if(strMethod.equals("getFlowData")) {
				String key = "";
				String val = "";
				String tid = "";
				String sectionName =  "";
				String sectionTime =  "";
				//テストセットリストの取得
				for(int i = 0;i < this.tsetMng.TSetIdOrder.size();i++) {
					//テストセットのセクション情報取得
					sectionName = cExam.getSectionInfoByTSetId(this.tsetMng.TSetIdOrder.get(i),"sectionName");
					sectionTime = cExam.getSectionInfoByTSetId(this.tsetMng.TSetIdOrder.get(i),"sectionTime");
					//セクション時間があるセットのみ
					if(!sectionTime.equals("0")) {
						// Sets with section time 0 are left out but keep their 1-based position as
						// key, so an untimed first set and a timed second give
						// {"2":{"key":...,"value":...,"tid":...}}; the trailing comma is dropped
						// when wrapping in braces.
						tid = this.tsetMng.TSetIdOrder.get(i);
						key = sectionName;
						val = sectionTime;
						//Jsonオブジェクト用データ文字列生成
						strRet += setEsc((i + 1) + "") + ":{" +
									setEsc("key") + ":" + setEsc(key) + "," +
									setEsc("value") + ":" + setEsc(val) + "," +
									setEsc("tid") + ":" + setEsc(tid) + 
									 "},";
					}
				}
				//Json生成文字列を整形
				if(!strRet.equals("")) {
					strRet = "{" + strRet.substring(0, strRet.length() - 1) + "}";
					cExam.writeLog(strRet);
				}
			}
			
			//データなし
			if(strRet.equals("")) {
				strRet = "{\"responsCode\":\"3000\"}";
				// Recursion happens only for an empty view id after incRLWTestSetId moved on; once
				// the set data is the empty fallback, getNextItemFName answers Redirect, which is
				// not empty.
				if(strMethod.equals("getViewData") && itemId.equals("")) {
					//セットが終わった場合は次セットへ進める
					this.tsetMng.incRLWTestSetId();
					strRet = getRetText();
				}
			}
			
			cExam.writeLog("getRetText end.");
			
		return strRet;
	}
	
	/**
	 * 現在位置の設問IDと返却する問題IDをセットして返却する
	 */
	public HashMap<String,String> getCurrItemIdByFNameId(String itemId){
		// Moves currPartMassIdx forward to the first item of the current list that is in the
		// mass's visible list, skipping left-box items, and clamps it to the last position.
		// Example: list [L1,Q1,Q2], visible [Q1,Q2], index 0 moves to 1 and gives currId Q1.
		// itemId becomes currId only when a file exists for the item at the index; otherwise the
		// id passed in is returned.
		HashMap<String,String> retHm = new HashMap<String,String>();
		String currId =  "";
		//カレントテストセットのカレント設問リストにデータが有る場合
		if(this.tsetMng.cTSetData.currItemList.size() > 0 &&
			this.tsetMng.cTSetData.currPartMassIdx < this.tsetMng.cTSetData.currItemList.size()){
			// The id passed in must have a massVItemLst entry whenever the current list is
			// non-empty.
			ArrayList<String> tmpArr = this.tsetMng.cTSetData.massVItemLst.get(itemId);
			while(this.tsetMng.cTSetData.currPartMassIdx < this.tsetMng.cTSetData.currItemList.size()){
				//カレントの設問IDを取得
				currId = this.tsetMng.cTSetData.currItemList.get(this.tsetMng.cTSetData.currPartMassIdx);
				if(tmpArr.contains(currId))
					break;
				currId = itemId;
				this.tsetMng.cTSetData.currPartMassIdx++;
			}
			if(this.tsetMng.cTSetData.currPartMassIdx ==
					this.tsetMng.cTSetData.currItemList.size()){
				this.tsetMng.cTSetData.currPartMassIdx--;
			}

			//設問ファイルがある場合はカレントの設問IDを返却する
			if(cExam.isFile(this.itemDir +
					this.tsetMng.cTSetData.currItemList.get(this.tsetMng.cTSetData.currPartMassIdx))){
				itemId = currId;
			}
		}
		retHm.put("currId",currId);
		retHm.put("itemId",itemId);
		return retHm;
	}
	
	/*
	 * json用に値をダブルクォートで囲む
	 * 
	 */
	public String setEsc(String val) {
		// Wraps the value without escaping, so it must not contain a double quote or backslash for
		// the result to be valid JSON.
		return "\"" + val + "\"";
	}
	
	/*
	 * フロントプロセッサＩＦ処理
	 *
	 * 処理方法識別子設定
	 *
	 */			
	public String setIf(String strUrl,String arrData) {
		// Dispatches posted data by the page's currIFMeth value: play logs are only logged,
		// questionnaire methods save the questionnaire and return execIFMeth, a post with an empty
		// itemId is ignored, and anything else is an item answer. After an item answer the next
		// mass is peeked with chkFlg true, and an empty result moves to the next set.
		cExam.writeLog("setIf start.[" + strUrl + "]" +
						"arrData[" + arrData + "]" );
		//処理方法の取得
		String strRet = getLoadMethod("");
		if(strRet.equals("sendPlayLog")) {
			cExam.writeLog("音声再生ログ[" + 
					 arrData + "]" );
		}
		else if(strRet.equals("questionnaire")) {
			strRet = getLoadMethod("execIFMeth");
			//問診解答保存
			this.ansMng.updQAnser(arrData);
		}
		else if(strRet.equals("questionnaireEnroute")) {
			strRet = getLoadMethod("execIFMeth");
			//問診解答保存
			this.ansMng.updQAnser(arrData);
		}
		else if(-1 != arrData.indexOf("&itemId=&")) { //設問IDが空の場合は何もしない
		}
		else {
			//解答保存
			this.ansMng.updAnser(arrData);
			//次の正題IDを確認
			String strTmp = this.tsetMng.getNextItemFName(true);
			//当該テストセットの設問が無くなった場合
			if(strTmp.equals("")) {
				//テストセットIDの加算処理
				this.tsetMng.incRLWTestSetId();
			}
		}
		
		cExam.writeLog("setIf end.[" + strRet + "]" );
				
		return strRet;
	}
}
