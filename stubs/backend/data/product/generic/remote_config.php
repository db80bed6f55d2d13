{"status":"OK","interstitial_delay":0.8,"interstitial_frequency":120}
