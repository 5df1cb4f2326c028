package quaretia.io.quaretia;

public class AppUrls {
}
