package eu.welvavio.game.gameba.nonem.input;

/**
 * Told each time an input source's key states change.
 */
public interface GameKeyListener {
	void onGameKeyChanged();
}
