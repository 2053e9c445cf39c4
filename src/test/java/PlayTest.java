import org.junit.Test;

/** Playing a hole. */
public class PlayTest {

    /** From the tee straight up at nearly full power, which sinks the ball on the holes whose cup lies above the tee. */
    static void sinkFromTee(GameCore game) {
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.state == 2, "aiming");
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.state == 3, "the swing");
        Phone.pause(1000);
        Phone.press(Phone.FIRE);
    }
}
