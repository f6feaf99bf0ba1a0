package at.letto.setupservice.service;

import org.springframework.stereotype.Service;

/**
 * Service of the local (non-docker) installation. The controllers that inject it call no member.
 */
@Service
public class InstallService {
}
