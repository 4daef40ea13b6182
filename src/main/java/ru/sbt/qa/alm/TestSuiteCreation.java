package ru.sbt.qa.alm;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.hp.alm.rest.Entity;
import com.hp.alm.rest.Field;
import com.hp.alm.rest.Fields;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.sbt.qa.alm.exception.AlmException;

/**
 * Класс предназначен для формирования features,tags в которых
 * должны быть отмечены тест-кейсы из тест-сета, которые необходимо тянуть из ALM.
 *
 */
public class TestSuiteCreation extends AlmReport {

	String[] testSetId;
	Map<String, String> featureName = new HashMap<String, String>();
	Map<String, String> params = new HashMap<String, String>();
	Logger logger = LoggerFactory.getLogger(TestSuiteCreation.class); 

	/**
	 * Запуск: настройки читаются из alm.properties в текущей папке.
	 */
	public static void main(String[] args) throws Exception {
		new TestSuiteCreation().selectOperatingMode();
	}

	
	/**
	 * Основной метод класса: авторизуется в ALM, собирает id тест-кейсов тест-сетов
	 * и в зависимости от значения свойства alm.featureInTest вызывает один из методов:
	 * generateFeatures(...) при alm.featureInTest=yes;
	 * generateTagsFile(...) во всех остальных случаях.
	 */
	public void selectOperatingMode() throws Exception { 
		loginALM();
		// Filtering runs before either output mode, so blocked runs are posted to ALM in both tags
		// and features modes.
		Multimap<String, String> testsIds = getCrossingTestCasesIds(getAllTestCasesIds());
		//проверяем, нужно ли поднимать фичи. Если  - "yes" - да, иначе нужно
		//проинициализировать файл TagsToRun.properties
		final String featureInTest = almprops.getProperty("alm.featureInTest");
		// Only "yes" in any case selects features. A missing property selects tags.
		if (featureInTest != null && (featureInTest.equalsIgnoreCase("yes"))){		
		   //Если свойство featureInTest=yes, то для работы по фичам:
			generateFeatures(testsIds);
		}else{
			//Если свойство featureInTest не задано, или не равно "yes",
			//то работаем с тагами
			generateTagsFile(testsIds);
		}
	}
	
	/**
	 * Метод предназначен для формирования файла TagsToRun.properties в текущей папке, в котором
	 * должны быть отмечены тест-кейсы из тест-сета, которые необходимо тянуть из ALM.
	 * @param - Multimap<String, String> testIds - мапа в которой ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id тест-кейсов, которые прочитали из ALM 
	 */
private void generateTagsFile(final Multimap<String, String> testIds) throws Exception{
		StringBuilder sb = new StringBuilder();
		List<String> keys = new ArrayList<>(testIds.keySet());
	 if(!testIds.isEmpty()){
		 for(String testSettId : keys){
		  // Из мапы собираем нужный нам набор тест-кейсов из тест Сета
		  //Строчка в TagsToRun.properties: TAGS=@22176,@22177,@22178
			testIds.get(testSettId).stream().forEach(testId -> sb.append("@").append(testId).append(","));
		 }
		 // testIds is non-empty here, so at least one "@id," was appended and a trailing comma
		 // always exists. A test case that sits in two sets appears twice in TAGS.
		 sb.deleteCharAt(sb.length() - 1);
		 File tagsFile = new File("TagsToRun.properties");
		    if (!tagsFile.exists()) {
		    	tagsFile.createNewFile();
		    	logger.info("File TagsToRun.properties successfully created");
		    }
		    // FileOutputStream truncates the file, so TAGS is rewritten rather than appended to.
		    try (FileOutputStream fos = new FileOutputStream(tagsFile);    
		    	BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"))) {
		    	out.append("TAGS="+sb.toString());
				out.flush();
			} catch (Exception ex) {
				logger.error("Error occurred while appending test cases id's to properties file",
						ex);
				throw new AlmException("Ошибка при добавлении теста в TagsToRun.properties", ex);
			}
	 }else{
		 // An existing TagsToRun.properties from an earlier run is left as it is.
		 logger.warn("No test cases id's - no TagsToRun.properties");
	 }
	 }

	/**
	 * Метод предназначен для формирования мапы, в которой ключами являются id-шники тессет-папки из ALM,
	 * а в множественнном значении - id тест-кейсов, которые прочитали из ALM. При наличии нескольких тессетов, перечисленных через запятую,
	 * проходимся в цикле по списку и прямо в мапу записываем нужные значения.
	 * Попутно запоминает названия тест-сетов в featureName.
	 * @return - возвращается Multimap<String, String> allTestIds - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id тест-кейсов, которые прочитали из ALM.
	 */	 
	private Multimap<String, String> getAllTestCasesIds() throws Exception {
		Multimap<String, String> allTestIds = ArrayListMultimap.create();
		String testSetName = "";
		//запрашиваем id тессет-папки из ALM
		testSetId = getTestSetId().split(",");
		for(String each : testSetId) {
			String testSet = each.trim();
			params.put("query", "{id[" + testSet + "]}");
			//читаем название тест сета
			try {
			ents = almcon.getEntities("/test-sets", params);
			// An unknown test set id gives an empty list, and get(0) throws. That is wrapped as
			// AlmException.
			testSetName = AlmEntityUtils.getFieldValue(ents.getEntity().get(0), "name");
			} catch (Exception ex) {
			logger.error("Error occurred while getting test set name...\n", ex);
			throw new AlmException("Ошибка при получении имени тест сета...\n", ex);
			}
			//добавляем в мапу название тессетов
			featureName.put(testSet, new String(testSetName.getBytes("iso-8859-1"), "UTF-8"));
			try {	
				//отправляем запрос на получение из ALM списка тест-инстансов тест-сета
				params.put("page-size", "3000");
				params.put("query", "{contains-test-set.id[" + testSet + "]}");
				ents = almcon.getEntities("/test-instances", params);
				//если тест-инстансы есть (testSet непустой), то:
				if (ents.getTotalResults() != 0) {
					// The loop reads getTotalResults() entries by index, so all instances of the
					// set must arrive on this single page of at most 3000.
					for (int i = 0; i < ents.getTotalResults(); i++) {
					// из полученного списка берем id тест-кейса
					String testId = AlmEntityUtils.getFieldValue(ents.getEntity().get(i), "test-id");				
					//добавляем его в мапу, если такого id-шника для тест-сета ещё нет
					if (!allTestIds.keySet().contains(testSet) ||
						!allTestIds.get(testSet).contains(testId)){
						allTestIds.put(testSet, testId);
					}
				    }
				}
			} catch (Exception ex) {
			logger.error("Error occurred while getting test cases from test set...\n", ex);
			throw new AlmException("Ошибка при получении тест кейса из тест сета...\n", ex);
			}
			}
		//возвращаем мапу allTestIds  - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id тест-кейсов, которые прочитали из ALM.
		return allTestIds;
	}

	/**
	 * Метод оставляет в мапе только тест-кейсы, перечисленные через запятую в свойстве alm.testCaseId.
	 * Если свойство не задано или пустое, используется полная мапа allTestIds.
	 * Результат затем очищается от тест-кейсов с незакрытыми дефектами.
	 * @param - Multimap<String, String> allTestIds - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id тест-кейсов, которые прочитали из ALM.
	 * @return - возвращается Multimap<String, String> - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id требуемых тест-кейсов без незакрытых дефектов.
	 */ 
	private Multimap<String, String> getCrossingTestCasesIds(final Multimap<String, String> allTestIds) throws Exception {
		Multimap<String, String> someTestsIds = ArrayListMultimap.create();
			//проверяем, указаны ли нужные id-шники тест-кейсов в свойстве alm.testCaseId
			String testCaseIdParam =  almprops.getProperty("alm.testCaseId");
			// An empty or missing alm.testCaseId means no filtering. Listed ids found in no set
			// are dropped without a message.
			if (testCaseIdParam != null && !testCaseIdParam.isEmpty()){
				String[] testCasesIds = testCaseIdParam.split(",");
				for (String each : testCasesIds) {
					String testCasesId = each.trim();
						// ищем тест-сеты, в которых есть тест-кейс с этим id-шником
					    List<String> keys = new ArrayList<>(allTestIds.keySet());
				         for(String testSettId : keys){
								// One test case id can be kept under several sets if it belongs to
								// each of them.
								if (allTestIds.get(testSettId).contains(testCasesId)
									&& !someTestsIds.get(testSettId).contains(testCasesId)) {
									someTestsIds.put(testSettId, testCasesId);
								}
						   }		
				}
				logger.info("Test cases id's are:" + someTestsIds);
	          //возвращаем пересекающиеся id-шники без тест-кейсов с дефектами
				return getTestCasesIdsWithoutBugs(someTestsIds);
			}else{
				logger.info("Test cases id's are:" + allTestIds);
			    //возвращаем все id-шники без тест-кейсов с дефектами
				return getTestCasesIdsWithoutBugs(allTestIds);
			}
		}

	/**
	 * Метод для каждого тест-кейса запрашивает в ALM связанные дефекты со статусом, отличным от "Declined" и "Closed".
	 * Если таких дефектов нет, тест-кейс попадает в результирующую мапу, иначе - в мапу testCasesIdsToBlock,
	 * тест-кейсы из которой затем блокируются.
	 * @param - Multimap<String, String> testCasesIds - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id требуемых тест-кейсов, которые прочитали из ALM.
	 * 
	 * @return - возвращается Multimap<String, String> finalTestCasesIds - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id тест-кейсов без незакрытых дефектов.
	 */ 
	private Multimap<String, String> getTestCasesIdsWithoutBugs(final Multimap<String, String> testCasesIds) throws Exception {
		Multimap<String, String> finalTestCasesIds = ArrayListMultimap.create();
		Multimap<String, String> testCasesIdsToBlock = ArrayListMultimap.create();
		List<String> keys = new ArrayList<>(testCasesIds.keySet());
		  for(String testSetId : keys){
					Collection<String> values = testCasesIds.get(testSetId);
				for (String testCaseId : values) {
					// отправляем запрос на поиск незакрытых дефектов тест-кейса
						params.put("query", "{id[" + testCaseId + "];defect.status[NOT (Declined or Closed)]}");
						// A zero count means the test has no linked defect outside Declined and
						// Closed. Any other count sends it to blocking.
						ents = almcon.getEntities("/tests", params);
				    //если дефекты не найдены и тест-кейс ещё не добавлен:
						if (ents.getTotalResults() == 0 && (!finalTestCasesIds.keySet().contains(testSetId) ||
									!finalTestCasesIds.get(testSetId).contains(testCaseId))) {
								finalTestCasesIds.put(testSetId, testCaseId);
						} else {
							//иначе добавляем тест-кейс в список для блокировки
							testCasesIdsToBlock.put(testSetId, testCaseId);
						}
				}
		  }
		//блокируем тест-кейсы из testCasesIdsToBlock.
		  blockTestCases(testCasesIdsToBlock);
		  logger.info("Test cases id's without BUG's in ALM are:" + finalTestCasesIds);
		return finalTestCasesIds;
	}

	/**
	 * Метод для каждой пары id тест-сета и тест-кейса находит тест-инстанс,
	 * создаёт для него новый прогон со статусом "Not Completed" и затем переводит этот прогон в статус "Blocked".
	 * @param - Multimap<String, String> testCasesIds - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id тест-кейсов, которые нужно заблокировать.
	 * @return - void
	 */ 
	private void blockTestCases(final Multimap<String, String> testCasesIds) throws Exception{
		List<String> keys = new ArrayList<>(testCasesIds.keySet());
		logger.info("Test cases id's to block:" + testCasesIds);
		  for(String testSetId : keys){
			  	Collection<String> values = testCasesIds.get(testSetId);
			  	for (String testCasesId : values) {
			  		//получаем тест-кейс-инстанс
			  		params.put("query", "{cycle-id[" + testSetId + "];test-id[" + testCasesId + "]}");
			  		ents = almcon.getEntities("/test-instances", params);
			  		// A matching test instance must exist, or get(0) throws outside any try block.
			  		String tstInstId = AlmEntityUtils.getFieldValue(ents.getEntity().get(0), "id");
			  		String name = new String(AlmEntityUtils.getFieldValue(ents.getEntity().get(0), "name")
			  									.getBytes("iso-8859-1"), "UTF-8");
					Entity postent = new Entity().withType("run").withFields(new Fields().withField(
							new Field().withName("cycle-id").withValue(new Field.Value().withValue(testSetId)),
							new Field().withName("name").withValue(new Field.Value().withValue(name)),
							new Field().withName("status").withValue(new Field.Value().withValue("Not Completed")),
							new Field().withName("test-id").withValue(new Field.Value().withValue(testCasesId)),
							new Field().withName("testcycl-id").withValue(new Field.Value().withValue(tstInstId)),
							new Field().withName("owner").withValue(new Field.Value().withValue(getOwner())),
							new Field().withName("subtype-id").withValue(new Field.Value().withValue("hp.qc.run.MANUAL")),
							new Field().withName("host").withValue(new Field.Value().withValue(getHostName()))
							));
					// A run is created as "Not Completed" first and set to "Blocked" by a second
					// request below.
					try {
						almcon.postEntity("/runs/", postent);
					} catch (Exception ex) {
						logger.error("Error occurred while creating test run...\n", ex);
						// This throws an unchecked exception. Runs already created and blocked for
						// earlier pairs stay in ALM.
						throw new IllegalStateException("Error occurred while creating test run...\n", ex);

					}
					//получаем id последнего прогона тест-инстанса, т.е. только что созданного
					params.put("query", "{test-instance.id[" + tstInstId + "]}");
			  		ents = almcon.getEntities("/runs", params);
			  		// The last entity of the page is taken as the run just posted. This holds only
			  		// if runs come back in creation order and all runs of the instance fit on one
			  		// page.
			  		String lastTestRunId = AlmEntityUtils.getFieldValue(ents.getEntity().get(ents.getEntity().size() - 1), "id");
			  		//меняем статус прогона на "Blocked"
					postent = new Entity().withType("run").withFields(new Fields().withField(
							new Field().withName("status").withValue(new Field.Value().withValue("Blocked"))
							));
			  		almcon.putEntity("/runs/" + lastTestRunId, postent);  
					}
		  }
	}
	
	/**
	 * Метод предназначен для формирования feature-файлов в папке src/test/resources/features, по одному на тест-сет.
	 * Для каждого тест-кейса тест-сета из ALM читается поле "description", переводится в UTF-8 и очищается от html-тэгов методом HtmlToTxt.
	 * Перед первым непустым описанием при необходимости добавляются строки "#language: ru" и "Функционал:",
	 * у последующих описаний отсекается всё до первого символа "@", если он есть.
	 * @param - Multimap<String, String> testIds - здесь ключами являются id-шники тессет-папки из ALM, а в множественнном значении - id тест-кейсов без незакрытых дефектов.
	 * @return - void
	 */	
	private void generateFeatures(final Multimap<String, String> testIds) throws Exception {
		// The counter counts non-empty descriptions, not test cases. An empty first description
		// does not take the header slot.
		String testDesciption = "";
		//счетчик тест-кейсов с непустым описанием в текущем тест-сете
		int testWithFeatureCntr = 0;
		//описание в требуемой кодировке
		String encodeTestDesciption = ""; 
		 List<String> keys = new ArrayList<>(testIds.keySet());
		  for(String testSetId : keys){
			  	Collection<String> values = testIds.get(testSetId);
			  	// The file name is the test set name read in getAllTestCasesIds. The features
			  	// folder must already exist, or createNewFile throws outside the try.
			  	File feature = new File("src/test/resources/features/" + featureName.get(testSetId) + ".feature");
				if (!feature.exists()) {
					feature.createNewFile();
				}			
				// The stream truncates an existing feature, so each run rebuilds it from scratch.
				try (FileOutputStream fos = new FileOutputStream(feature);
						BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"))) {
			  		for (String testCasesId : values) {
			  			//заносим в мапу параметров условие для поиска тест-кейса по id-шнику
			  			params.put("query", "{id[" + testCasesId + "]}");
			  			//получаем описание тест-кейса
			  			ents = almcon.getEntities("/tests", params);
			  		    testDesciption = AlmEntityUtils.getFieldValue(ents.getEntity().get(0), "description");
			  		    //проверка на заполнение параметра описание тест-кейса
						if(testDesciption.isEmpty()){
							//если описание пустое, то продолжаем
							continue;
						}else {
							//если описание заполнено, увеличиваем счетчик и переводим описание тест-кейса в utf-8
							testWithFeatureCntr++;
							encodeTestDesciption = new String(testDesciption.getBytes("iso-8859-1"), "UTF-8");
							//заменяем все теги и найденные спец символы в пробелы и переводы строк
							String txtUnicodetestDescription = HtmlToTxt(encodeTestDesciption);
							//проверяем наличие и ставим в начале файла заголовок фичи
							if (testWithFeatureCntr == 1) {
								// Only the first non-empty description is written whole. Its own
								// header lines are kept, and missing ones are added before it.
								if (!txtUnicodetestDescription.contains("#language:")) {
									out.append("#language: ru\n");
								}
								if (!txtUnicodetestDescription.contains("Функционал:")) {
									out.append("Функционал: " + featureName.get(testSetId) + "\n\n");
								}
							} else {
								//убираем из описания все до первого вхождения @tag; описание без тега остаётся целым
								txtUnicodetestDescription = txtUnicodetestDescription.substring(Math.max(0, txtUnicodetestDescription.indexOf("@")));
							}	
							out.append(txtUnicodetestDescription + "\n\n");
						}
				  }//end of all testcase cycle  
				//обнуляем переменную счетчика после перебора всех тест-кейсов
				testWithFeatureCntr = 0;
				out.flush();
				}catch (Exception ex) {
					logger.error("Error occurred while getting Description of test case ...\n", ex);
					throw new AlmException("Ошибка при получения значения поля 'Описание' тест-кейса...\n", ex);
				}	  		
		 }//end of test case sets cycle
	}

	/**
	 * Метод, который заменяет html-элементы описания тест-кейса на пробелы, переводы строк и спецсимволы
	 * @param - описание тест-кейса в формате html
	 * @return - возвращается строка без html-тэгов
	 */	
	private String HtmlToTxt(String text) throws Exception {
	    try{
			return text.replaceAll("\\&nbsp;", " ")//меняем все &nbsp на пробелы
					  .replaceAll("\\<[^>]*>[\\n]", "")
					  //убираем теги, за которыми следует перевод строки
					  .replaceAll("(<br />)", "@@@@@@")
					  //меняем все теги переводов строки на "@@@@@@"
					  .replaceAll("\\<[^>]*>", "")
					  //убираем остальные теги html
					  .replaceAll("&gt;", ">")//меняем &gt; на >
					  .replaceAll("&lt;", "<")//меняем &lt; на <
					  .replaceAll("&quot;", "\"")//меняем теги типа &quot;(кавычки) на сами спецсимвол кавычки
					  .replaceAll("&laquo;", "«")//меняем теги типа &laquo; на спецсимвол
					  .replaceAll("&raquo;", "»")//меняем теги типа &raquo; на спецсимвол
					  .replaceAll("\\n+", "\n")//убираем подряд идущие переводы строк
					  .replaceAll("@@@@@@", "\n");//возвращаем переносы строк
		}catch (Exception ex) {
			logger.error("Error occurred while parsing Html tags of Description field...\n", ex);
			throw new AlmException("Ошибка при парсинге html-тэгов поля 'Описание' тест-кейса...\n", ex);
		}
	}

}
