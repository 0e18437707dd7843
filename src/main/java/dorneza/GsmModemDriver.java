package dorneza;

import dorneza.channel.ChannelContoller;
import dorneza.channel.ChannelType;
import dorneza.com_port.ComPort;
import dorneza.com_port.FlowControl;
import dorneza.com_port.NewSerialPortController;
import dorneza.com_port.SerialPortController;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.configuration.JsonConfigurationParser;
import dorneza.configuration.ServerInfo;
import dorneza.controllers.DeltaModemEventHandler;
import dorneza.controllers.DoubleEventThreadChecker;
import dorneza.http_server.DriverHttpServer;
import dorneza.interfaces.IEventHandler;
import dorneza.io.FileLoader;
import dorneza.logger.Log;
import dorneza.preloader.Preloader;
import dorneza.prototypes.KROSDriverEventSender;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Entry point and shared static state of the driver: the active configuration, the state text, the
 * COM-port library flag and the HTTP server.
 */
public class GsmModemDriver {
	
	
	private static final String VERSION_KEYWORD = "version";							//ключевое слово получения версии драйвера
	private static final String CONFIG_KEYWORD = "config";								//получить текущую конфигурацию
	private static final String PID_KEYWORD = "pid";									//получить pid процесса
	private static final String COM_PORTS_KEYWORD = "comports";							//получить список com-портов доступных системе
	private static final String HELP_KEYWORD = "help";									//ключевое слово помощи
	private static final String HTTP_KEYWORD = "http";									//ключевое слово старта http сервера
	private static final String PRELOAD_KEYWORD = "preload";
	
	
	private static final String AUTOCONFIG_COM_PORTS = "autoconfig";
	
	/** ключевые слова подключения старой библиотеки работы с COM-портами */
	private static final String OLD_COM_PORT_LIBRARY = "oldcom";
	/** ключевые слова подключения новой библиотеки работы с COM-портами */
	private static final String NEW_COM_PORT_LIBRARY = "newcom";

	private static final String FLOW_CONTROL_LIBRARY = "flow";
	
	/**
	 * This is read by getSerialPortNames, so switch libraries before listing ports.
	 */
	public static boolean USE_NEW_COM_PORT_LIBRARY_FLAG=false;	//использовать ли новую библитеку работы с COM-портами(false: jssc (old),	true:jSerialComm	(new))
	
	private static Configuration activeConfiguration; 						//текущая конфигурация
	
	private static boolean runAsKROSService=false;							//запущен ли сервис в составе КРОС(если false - значит запущен как просто java приложение из командной строки! 
	private static String currentDriverState="Остановлен";
	
	/** http сервер драйвера */
	private static DriverHttpServer driverHttpServer;
	
	
	

	
	
	
    public static void main(String[] args) {
    	new GsmModemDriver().start(args);				//создаем новый экземпляр драйвера и передаем ему аргументы командной строки
	}    
    
    
    
    
    /**
     * возвращает конфигурацию из файла (или конфигурацию по умолчанию)
     */
    public static Configuration loadConfiguration(){
    	// The defaults are returned when settings.json is missing or cannot be read or parsed, and
    	// the error is logged.
    	Configuration configuration = Configuration.getDefaultConfiguration();
    	try {
    		// A relative path, resolved against the working directory.
    		File settingsFile = new File("settings.json");
    		if (settingsFile.exists()){
    			String jsonString = FileLoader.loadFile(settingsFile);	//получаем текст конфигурации из файла
    			JsonConfigurationParser configurationParser = new JsonConfigurationParser();
    			configuration = configurationParser.parseConfigurationFromJSON(jsonString);	//парсим конфигурацию из файла
    		}
		}
		catch (Exception e) {
			Log.log("gsmModemDriver", "loadConfiguration").error(e, e);
		}
		
		return configuration;
	}
    
    /**
     * Запускает драйвер с аргументами командной строки
     * @param args - аргумены командной строки для работы контроллера
     * @return - всегда 0
     */
    public Integer start(String[] args){
       
    	// Logging must be set up first, because every later step logs. If it fails, nothing is
    	// started.
    	try {
			enableLogging();
		} 
    	catch (Exception e) {
			System.out.println("couldn't start logger");
			return 0;
		}
        
    	//выясняем библиотеку работы с COM-портами
        if (USE_NEW_COM_PORT_LIBRARY_FLAG) {
        	Log.log("gsmModemDriver", "start").info("use new com port library");
        	System.out.println("use new com port library");
		}
        else {
        	Log.log("gsmModemDriver", "start").info("use old com port library");
        	System.out.println("use old com port library");
		}
        	
        
    	setCurrentDriverState("Инициализация параметров запуска");
		Configuration configuration = loadConfiguration();					//пытаемся получить текущую конфигурацию на локальной машине
		activeConfiguration=configuration;									//устанавливаем текущую конфигурацию как текущую для работы
				
		// Stays true unless autoconfig is given. The generated configuration is already built from
		// live ports, so it skips the preload.
		boolean withPreload = true;
		
		//запускаем отслеживание двойных событий до создания каналов
		DoubleEventThreadChecker doubleEventThreadChecker = new DoubleEventThreadChecker();
		doubleEventThreadChecker.start();
		
		boolean needExit=false;
        
		for (String argument : args) {
        	// "flow=0" disables flow control. "flow=1,0,1,0" sets RTS/CTS in, RTS/CTS out,
        	// XON/XOFF in and XON/XOFF out, where "1" means on. Two or three values are ignored.
        	if (argument.startsWith("flow")) {
        		
        		argument=argument.replace("flow=", "");
        		
        		
        		String[] flowValues = argument.split(",");
        		if (flowValues.length==1 && flowValues[0].equals("0")) {
        			FlowControl.getInstance().setFlow_control_disable(true);
				}
        		else if (flowValues.length>=4) {
        			FlowControl.getInstance().setFlow_control_rtscts_in(flowValues[0].equals("1"));
        			FlowControl.getInstance().setFlow_control_rtscts_out(flowValues[1].equals("1"));
        			FlowControl.getInstance().setFlow_control_xonoff_in(flowValues[2].equals("1"));
        			FlowControl.getInstance().setFlow_control_xonoff_out(flowValues[3].equals("1"));
				}
			}
        	
        	
        	// Exit keywords still let later arguments run, so "help http" prints help and also
        	// starts the HTTP server. pid does not exit, so the driver still starts.
        	switch (argument) {
			case OLD_COM_PORT_LIBRARY:
			case "-"+OLD_COM_PORT_LIBRARY:
				USE_NEW_COM_PORT_LIBRARY_FLAG=false;
				Log.log("gsmModemDriver", "start").info("switched to old com library");
				System.out.println("switched to old com library");
				break;
			case NEW_COM_PORT_LIBRARY:
			case "-"+NEW_COM_PORT_LIBRARY:
				USE_NEW_COM_PORT_LIBRARY_FLAG=true;
				Log.log("gsmModemDriver", "start").info("switched to new com library");
				System.out.println("switched to new com library");
				break;
			case HELP_KEYWORD:
			case "-"+HELP_KEYWORD:
				System.out.println(HELP_KEYWORD+"\t\t"+"print help info(Отобразить справочную информацию)");
				System.out.println(VERSION_KEYWORD+"\t\t"+"get driver version(Получить версию драйвера)");
				System.out.println(PID_KEYWORD+"\t\t\t"+"get process ID and run driver(Получить идентификатор процесса и запустить драйвер)");
				System.out.println(COM_PORTS_KEYWORD+"\t"+"get list of comports(Получить список com-портов в системе)");
				System.out.println(CONFIG_KEYWORD+"\t\t"+"get active config(Получить информацию о конфигурации)");
				System.out.println(AUTOCONFIG_COM_PORTS+"\t\t"+" using auto generated config with all available com-ports(Использовать сгенерированную конфигурацию со всеми COM-портами)");
				System.out.println(OLD_COM_PORT_LIBRARY+"\t\t"+" use old comport library -jssc (Использовать старую библиотеку для работы со COM-портами)");
				System.out.println(NEW_COM_PORT_LIBRARY+"\t\t"+" use new comport library -jSerialComm (Использовать новую библиотеку для работы со COM-портами)");
				System.out.println(HTTP_KEYWORD+"\t\t"+"run http server (Запустить http сервер)");
				needExit=true;
				break;
			case VERSION_KEYWORD:
			case "-"+VERSION_KEYWORD:
				System.out.println(VersionController.getBuildVersion());
				needExit=true;
				break;
			case PID_KEYWORD:
			case "-"+PID_KEYWORD:
				try {
					Log.log("gsmModemDriver", "start").info("pid:"+getPID());
					System.out.println("pid:"+getPID());
				} 
				catch (Exception e) {
					Log.log("gsmModemDriver", "start").error(e, e);
				}
				break;
			case COM_PORTS_KEYWORD: 
			case "-"+COM_PORTS_KEYWORD:
				Log.log("gsmModemDriver", "start").info("Com-ports:"+Arrays.toString(getSerialPortNames()));
				System.out.println("Com-ports:"+Arrays.toString(getSerialPortNames()));
				needExit=true;
				break;
			case CONFIG_KEYWORD: 
			case "-"+CONFIG_KEYWORD:
				Log.log("gsmModemDriver", "start").info(configuration.getInfo());
				System.out.println(configuration.getInfo());
				needExit=true;
				break;
			case HTTP_KEYWORD: 
			case "-"+HTTP_KEYWORD:{
				// start http server
				startHtppServer();
			}break;
			case PRELOAD_KEYWORD: 
			case "-"+PRELOAD_KEYWORD:{
				System.out.println("configuration:");
				Log.log("gsmModemDriver", "start").info("Configuration: " + configuration.getInfo());
				System.out.println(configuration.getInfo());
				System.out.println("Com-ports:"+Arrays.toString(getSerialPortNames()));
				Log.log("gsmModemDriver", "start").info("Com-ports:"+Arrays.toString(getSerialPortNames()));
				// activeConfiguration is the same object as configuration here, so a preceding
				// autoconfig argument is reflected in it.
				preload(activeConfiguration);
				needExit=true;
				}break;
			case AUTOCONFIG_COM_PORTS: 
			case "-"+ AUTOCONFIG_COM_PORTS:{
				System.out.println("get com-ports ...");
				Log.log("gsmModemDriver", "start").info("getting com-ports ...");
				String[] comports = getSerialPortNames();
				Log.log("gsmModemDriver", "start").info("getting com-ports done");
				System.out.println("get com-ports: DONE");
				// Channels loaded from settings.json are dropped, and one COM channel per detected
				// port is added. Both its id and its port are the port name.
				configuration.getChannelInfoMap().clear();
				
				System.out.println("Com-ports:"+Arrays.toString(getSerialPortNames()));
				Log.log("gsmModemDriver", "start").info("Com-ports:"+Arrays.toString(getSerialPortNames()));
				Stream.of(comports).
				map(t -> new ComPort(t)).
				forEach(t ->{
					try {
						String comportName = t.getName();
						ChannelInfo channelInfo = new ChannelInfo(comportName, ChannelType.COM, comportName);
						configuration.addChannel(channelInfo);
					} catch (Exception e) {
						Log.log("gsmModemDriver", "start").error(e, e);
					}
				});
				withPreload=false;
				}break;

			}
        }
        
        // Returns before any channel is created, and stops the checker so that the process ends.
        if (needExit) {
        	doubleEventThreadChecker.interrupt();
        	return 0;
		}
        
        startWithConfig(configuration, withPreload);
        
        
        return 0;
    }
    
    
    /**
     * Получить идентификатор процесса (имя runtime JVM)
     * @throws Exception
     */
    public static String getPID() throws Exception{
		return ManagementFactory.getRuntimeMXBean().getName();
    }
    
    
    
    /**
     * проверяет конфигурацию на предмет наличия каналов на COM-портах
     * @param configuration - конфигурация(настраиваемое устройство и его параментры)
     * @return true - если в конфигурации присутствуют COM-порты иначе false
     */
    private static boolean hasComPortsInConfiguration(Configuration configuration){
    	Map<String, ChannelInfo> channelInfoMap = configuration.getChannelInfoMap();
		
    	// True if at least one non-null channel has type COM. Channels with a null type do not
    	// count.
    	return channelInfoMap.values().stream().
    			filter(Objects::nonNull).
    			anyMatch(t->{
    				if (t.getChannelType()!=null && t.getChannelType().equals(ChannelType.COM)) {
						return true;
					}
        			return false;
    			});
    }
    
    
    
    /**
     * Выполняет предзагрузку конфигурации с оределением свободных для работы с модемом COM-портов и их настроек
     * @param configuration
     */
    public static Configuration preload(Configuration configuration){
    	
    	Preloader preloader = new Preloader();
    	
    	if (hasComPortsInConfiguration(configuration)) {
    		// Stays empty if listing ports fails. The exception is dropped, and the preloader then
    		// gets no ports.
    		ComPort[] comPorts = new ComPort[0];
    		//первым делом получаем список всех COM-портов в системе
    		try {
    			
    			Log.log("gsmModemDriver", "start").info("getting all COM-ports");
    			System.out.println("get all COM-ports");
    			
				String[] serialPortNames = getSerialPortNames();
				
				System.out.println("get free COM-ports");
				Log.log("gsmModemDriver", "start").info("getting free COM-ports");
				//cобираем только свободные COM-порты
				comPorts = Stream.of(serialPortNames)
						.map(t -> {return new ComPort(t);})
						.filter(t -> !ChannelContoller.getInstance().comPortInUse(t))
						.toArray(ComPort[]::new);
				
				
			} 
    		catch (Exception e) {
				Log.log("gsmModemDriver", "preload").error(e, e);
			}
    		
        	return preloader.preload(configuration, comPorts);
		}
    	else {
			return configuration;
		}
    }
    
    
    /**
     * Запускает контроллер с заданной конфигурацией(настраиваемое устройство и его параментры)
     * @param configuration - конфигурация(настраиваемое устройство и его параментры)
     */
    public static void startWithConfig(Configuration configuration){
    	startWithConfig(configuration, true);
    }
    
    
    
    
    /**
     * Запускает контроллер с заданной конфигурацией(настраиваемое/настраиваемые устройства и его/их параментры)
     * @param configuration - конфигурация(настраиваемое/настраиваемые устройства и его/их параментры)
     */
    public static void startWithConfig(Configuration configuration, boolean withPreload){
    	
    	
    	if (withPreload) {
    		setCurrentDriverState("Проверка конфигурации");
        	configuration = preload(configuration);
		}
    	
    	setCurrentDriverState("Инициализация каналов");
    		
		activeConfiguration=configuration;
		
		ChannelInfo[] channelInfos = configuration.getChannelInfo();
		
		ServerInfo serverInfo = configuration.getServerInfo();

		
		// The configuration must carry server info, or this throws before any channel is created.
		KROSDriverEventSender krosDriverEventSender = new KROSDriverEventSender(serverInfo.getServerAddress(), serverInfo.getServerPort());
		krosDriverEventSender.setAlternativePort(serverInfo.getServerAlternativePort());
		
		// A single handler and a single sender are shared by every channel.
		IEventHandler eventHandlerDelta = new DeltaModemEventHandler(krosDriverEventSender);
		
		for (ChannelInfo channelInfo : channelInfos) {
            //создаем управляемый канал связи с модемом(COM_PORT, SOCKET)
			ChannelContoller.getInstance().createChannel(channelInfo, eventHandlerDelta);
        }
		
		setCurrentDriverState("Работает");
	}
    
    
    
    
    
    /**
     * start http server
     * @return true if the server was started
     */
    public static boolean startHtppServer(){
    	
    	
    	 try {
    		 driverHttpServer = new DriverHttpServer();
    		 driverHttpServer.start();
    		 
    		 int port = driverHttpServer.getPort();
    		 
    		 // http.txt in the working directory receives the server address with the actual port.
    		 try (FileWriter fileWriter = new FileWriter("http.txt")){
    			 fileWriter.write("http:\\\\localhost:"+port);
    			 Log.log("gsmModemDriver", "start").info("http server started on port: "+port);
			}
    		 
    		 
    		 System.out.println("start http server on port: "+port);
    		 
    		 return true;
    	     
		} 
    	 catch (IOException e) {
			Log.log("gsmModemDriver", "start").error(e, e);
			return false;
		}
    	
    	
    }
    /**
     * stop http server
     * @return always true
     */
    public static boolean stopHttpServer(){
    	
    	if (driverHttpServer!=null) {
    		driverHttpServer.stop();
		}
    	
    	
    	
    	return true;
    }
    
    
    
    /**
     * Get active driver configuration
     */
    public static Configuration getConfig() {
    	// Before any start, this reads settings.json on every call and does not keep the result.
    	if (activeConfiguration==null) {
			return loadConfiguration();
		}
		return activeConfiguration;
	}
    
    
    
    
    public static void setIsRunAsKROSService() {
    	runAsKROSService=true;
	}
    
    
    /**
     * Установлено ли значение о том что драйвер запущен службой в составе КРОС
     * @return - true если драйвер запущен службой в составе КРОС, иначе false
     */
    public static boolean isRunAsKROSService() {
    	return runAsKROSService;
	}
    
    
    
    /**
     * Установить текущее состояние драйвера
     * @param state - текущее состояние драйвера
     */
    public static void setCurrentDriverState(String state) {
    	currentDriverState=state;
    	Log.log("gsmModemDriver", "start").info("state changed to:"+state);
    	System.out.println("current controller state: "+state);
	}
    
    
    
    /**
     * Получить текущее состояние драйвера
     * @return текущее состояние драйвера
     */
    public static String getCurrentDriverState() {
    	return currentDriverState;
	}
    
    
    /**
     * Returns an array of system's COMPorts
     */
    public static String[] getSerialPortNames() {
    	
    	// Any name containing "ttyS0" is dropped, e.g. "/dev/ttyS0", and also "ttyS01".
    	Set<String> ignoredComPorts = new HashSet<>();
    	ignoredComPorts.add("ttyS0");
    	
    	String[] serialPortNamesArray;
    	
    	// The set removes duplicate names. The returned order is not the library's order.
    	Set<String> serialPortNamesSet = new HashSet<>();
    	
        if (USE_NEW_COM_PORT_LIBRARY_FLAG) {
        	serialPortNamesArray = NewSerialPortController.getSerialPortNames();
        	serialPortNamesSet.addAll(Arrays.asList(serialPortNamesArray));
		}
        else {
        	serialPortNamesArray = SerialPortController.getSerialPortNames();
        	serialPortNamesSet.addAll(Arrays.asList(serialPortNamesArray));
		}
        
        
        
        Predicate<String> filterIngoredComPorts = new Predicate<String>() {
			@Override
			public boolean test(String checkingComPortName) {
				return !ignoredComPorts.stream().
						anyMatch(ignoredComPortName->{
							return checkingComPortName.contains(ignoredComPortName);});
			}
		};
        
        return serialPortNamesSet.stream().filter(filterIngoredComPorts).toArray(String[]::new);
        
        
    }
    
    
    /**
     * Останаваливает работу драйвера
     */
    public static void stopDriver() {
    	//останавливаем все каналы
		ChannelContoller.getInstance().stopAllChannels();
	}
    
    
    //Включаем журналирование
    private static void enableLogging() throws IOException{
		// Logs go to "logs" under the working directory, in files of up to 64,000,000 bytes with
		// index limit 3.
		new File("logs").mkdirs();
		Log.setServerDebugMode(true);
		Log.setServerDebugLogPattern( "%d [%5p] %X{context}: %m %n" );
		Log.setServerDebugLogPath(System.getProperty("user.dir") + File.separatorChar + "logs");
		Log.setServerDebugMaxSize( 64000000L );
		Log.setServerDebugMaxIndex( 3 );
		Log.initLogger();
	}
    
}
