package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	/** Экземпляр класса MIDlet, позволяет правильно
	 * завершить работу программы. */
	static GameMIDlet instance;
	
	/** Главный экран MIDlet. */
	GameScreen gameScreen;

	/** Конструктор объекта MIDlet, задаёт начальные настройки. */
	public GameMIDlet()
	{
		// exit() reaches the MIDlet through this static field, so it must be set before anything
		// can call exit(); after exit() it is null and a second call would throw.
		instance = this;
		// задаём главный экран
		gameScreen = new GameScreen(instance, getAppProperty("palnum"));
		// The screen is shown from the constructor, so startApp stays empty and later resumes do
		// not recreate it.
		Display.getDisplay(this).setCurrent( gameScreen );
		
	}

	public void startApp()
	{

	}

	public void pauseApp()
	{

	}

	public void destroyApp(boolean unconditional)
	{

	}

	/** Завершение работы программы. */
	public static void exit()
	{
		// уничтожаем MIDlet
		instance.destroyApp( true );
		// сообщаем MIDlet об уничтожении
		instance.notifyDestroyed();
		// обнуляем экземпляр класса
		instance = null;
	}
}
