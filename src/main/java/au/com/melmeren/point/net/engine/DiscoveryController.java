package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.beacon.BlueDotBLEService;

/** Pauses and resumes beacon discovery on a BLE service. */
final class DiscoveryController {
    private final BlueDotBLEService service;

    DiscoveryController(BlueDotBLEService service) { this.service = service; }

    void pause() { service.stopDiscovery(); }
    void resume() { service.resumeDiscovery(); }
}
