/*
 * Calls a remote permission service over HTTP through the injected RestTemplate. Every URL is
 * authUrl followed by "/permission" and an optional suffix, and every request sends authKey in a
 * "system" header. When a caller leaves the client id empty, the configured clientId is filled in,
 * either on the model before sending or in the path or query. The CRUD and lookup methods return
 * the server's ResultDto body unchanged. parseToList and findPermissionTree both fetch all
 * permissions for the configured client through findByClientId and take as roots the records whose
 * id is no other record's sub permission. They then follow sub-permission ids, the first into flat
 * comma-joined paths and the second into nested PermissionDto trees.
 */
package com.jaltatro.auth.service;

import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.dto.SystemPermissionDto;
import com.jaltatro.auth.model.PermissionDto;
import com.jaltatro.auth.model.SystemPermissionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 用于进行权限的crud操作
 */
public class AuthPermissionService {

	/**
	 * Shared HTTP client; every request in this class goes through it, so its message converters
	 * decide how ResultDto bodies are read.
	 */
	private RestTemplate restTemplate;

    /**
     * Default client id, used whenever a caller passes an empty one or a model carries none.
     */
    private String clientId;

    /**
     * Base address of the permission service; URLs are this value with PERMISSION_PREFIX and
     * suffixes appended directly, with no separator added.
     */
    private String authUrl;

	private static final String PERMISSION_PREFIX = "/permission";

	private static final String PERMISSION_PATCH = "/patch";

	private static final String PERMISSION_PAGE = "/page";

	private static final String PERMISSION_BATCH = "/batch";

	private static final String PERMISSION_TYPE = "/type";

    private String authKey;

	public AuthPermissionService(RestTemplate restTemplate, String clientId, String authUrl, String authKey) {
		this.restTemplate = restTemplate;
		this.clientId = clientId;
		this.authUrl = authUrl;
		this.authKey = authKey;
	}

	/**
	 * Builds fresh headers per call: a JSON content type plus the system header holding authKey.
	 * Bodyless GET and DELETE requests carry the same headers.
	 */
	private HttpHeaders getTokenHeader() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("system", authKey);
		return headers;
	}

	/**
	 * 保存权限信息
	 * @param systemPermissionModel 要保存的权限信息
	 * @return
	 */
	public ResultDto createPermission(SystemPermissionModel systemPermissionModel) {
	    // A null model returns a local 500 result without any HTTP call. A missing client id is
	    // written onto the caller's own object, so the change is still visible after return.
	    if (systemPermissionModel == null) return ResultDto.error("创建的权限信息不能为空");
		HttpHeaders headers = getTokenHeader();
		if (StringUtils.isEmpty(systemPermissionModel.getClientId())) {
            systemPermissionModel.setClientId(clientId);
        }
		HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<SystemPermissionModel>(systemPermissionModel, headers);
		ResultDto resultDto = restTemplate.postForObject(authUrl + PERMISSION_PREFIX, httpEntity, ResultDto.class);
		return resultDto;
	}

	/**
	 * 更新权限信息
	 * @param systemPermissionModel 要更新的权限信息
	 * @return
	 */
	public ResultDto updatePermission(SystemPermissionModel systemPermissionModel) {
	    if (systemPermissionModel == null) return ResultDto.error("更新的权限信息不能为空");
		if (StringUtils.isEmpty(systemPermissionModel.getClientId())) {
			systemPermissionModel.setClientId(clientId);
		}
		HttpHeaders headers = getTokenHeader();
		HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(systemPermissionModel, headers);
		// PUT to /permission; the server's ResultDto body is returned as is.
		ResponseEntity<ResultDto> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX, HttpMethod.PUT, httpEntity, ResultDto.class);
		return response.getBody();
	}

	/**
	 * 更新权限信息
	 * @param systemPermissionModel 要更新的权限信息
	 * @return
	 */
	public ResultDto patchPermission(SystemPermissionModel systemPermissionModel) {
	    if (systemPermissionModel == null) return ResultDto.error("更新的权限信息不能为空");
		if (StringUtils.isEmpty(systemPermissionModel.getClientId())) {
			systemPermissionModel.setClientId(clientId);
		}
		HttpHeaders headers = getTokenHeader();
		HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(systemPermissionModel, headers);
		// Same as updatePermission except that the target is /permission/patch, still sent with
		// PUT.
		ResponseEntity<ResultDto> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX + PERMISSION_PATCH, HttpMethod.PUT, httpEntity, ResultDto.class);
		return response.getBody();
	}

	/**
	 * 批量更新或者保存权限
	 * @param systemPermissionDto 要保存或者更新的权限信息
	 * @return
	 */
	public ResultDto batchSaveOrUpdatePermissions(SystemPermissionDto systemPermissionDto) {
		// A null dto and a null or empty permission list both return a 200 result without calling
		// the server.
		if (systemPermissionDto != null) {
		    if (StringUtils.isEmpty(systemPermissionDto.getClientId())) {
		        systemPermissionDto.setClientId(clientId);
            }
			List<SystemPermissionModel> permissions = systemPermissionDto.getPermissions();
			if (permissions == null || permissions.size() <= 0) {
				return ResultDto.success("本地没有上传更新数据...");
			} else {
                // Each permission without a client id takes the configured default, separately
                // from the id filled in on the outer dto.
                permissions.stream().forEach(permission -> {
                    if (StringUtils.isEmpty(permission.getClientId())) {
                        permission.setClientId(clientId);
                    }
                });
			}
            systemPermissionDto.setPermissions(permissions);
			HttpHeaders headers = getTokenHeader();
			HttpEntity<SystemPermissionDto> httpEntity = new HttpEntity<>(systemPermissionDto, headers);
			// A single POST to /permission/batch sends the dto together with all its permissions.
			ResultDto resultDto = restTemplate.postForObject(authUrl + PERMISSION_PREFIX + PERMISSION_BATCH, httpEntity, ResultDto.class);
			return resultDto;
		}
		return ResultDto.success("本地没有上传更新数据...");
	}

	/**
	 * 根据权限id进行删除权限数据
	 * @param id 权限id
	 * @return
	 */
	public ResultDto deletePermission(String clientId, String id) {
		// The id is required, and an empty clientId argument falls back to the configured one.
		// Example: clientId empty and id "42" give DELETE authUrl/permission/<configured id>/42.
		if (StringUtils.isEmpty(id)) return ResultDto.error("删除的Id必须指定");
        if (StringUtils.isEmpty(clientId)) {
            clientId = this.clientId;
        }
		HttpHeaders headers = getTokenHeader();
		HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(headers);
		ResponseEntity<ResultDto> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX + "/" + clientId + "/" + id, HttpMethod.DELETE, httpEntity, ResultDto.class);
		return response.getBody();
	}

    /**
     * 根据权限id进行查询
     * @return
     */
    public ResultDto findById(String clientId, String id) {
        // Same path shape and id rule as deletePermission, sent with GET.
        if (StringUtils.isEmpty(id)) return ResultDto.error("查询的Id必须指定");
        if (StringUtils.isEmpty(clientId)) {
            clientId = this.clientId;
        }
        HttpHeaders headers = getTokenHeader();
        HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(headers);
        ResponseEntity<ResultDto> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX + "/" + clientId + "/" + id, HttpMethod.GET, httpEntity, ResultDto.class);
        return response.getBody();
    }

	/**
	 * 根据客户端id查询权限信息
	 * @param clientId 客户端id
	 * @return
	 */
	public ResultDto<List<SystemPermissionModel>> findByClientId(String clientId) {
		if (StringUtils.isEmpty(clientId)) {
			clientId = this.clientId;
		}
		HttpHeaders headers = getTokenHeader();
		HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(headers);
		// The anonymous subclass keeps the full generic type, so data is read as a list of
		// SystemPermissionModel rather than the untyped maps a plain ResultDto.class read would
		// produce.
		ParameterizedTypeReference<ResultDto<List<SystemPermissionModel>>> parameterizedTypeReference = new ParameterizedTypeReference<ResultDto<List<SystemPermissionModel>>>() {
		};
		ResponseEntity<ResultDto<List<SystemPermissionModel>>> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX + "/" + clientId, HttpMethod.GET, httpEntity, parameterizedTypeReference);
		ResultDto<List<SystemPermissionModel>> resultDto = response.getBody();
		return resultDto;
	}

	/**
	 * 根据客户端id和权限类型查询权限条目
	 * @param clientId 客户端id
	 * @param permissionType 权限类型
	 * @return
	 */
	public ResultDto findByClientIdAndPermissionType(String clientId, String permissionType) {
		if (StringUtils.isEmpty(clientId)) {
			clientId = this.clientId;
		}
		HttpHeaders headers = getTokenHeader();
		HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(headers);
		// Path is /permission/type/{clientId}/{permissionType}; permissionType is inserted as
		// given.
		ResponseEntity<ResultDto> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX + PERMISSION_TYPE + "/" + clientId + "/" + permissionType, HttpMethod.GET, httpEntity, ResultDto.class);
		return response.getBody();
	}

	/**
	 * 根据客户端id和权限类型分页查询权限条目
	 * @param clientId 客户端id
	 * @param permissionType 权限类型
     * @param page
     * @param size
	 * @return
	 */
	public ResultDto findPageByClientIdAndPermissionType(String clientId, String permissionType, Integer page, Integer size) {
        if (StringUtils.isEmpty(clientId)) {
            clientId = this.clientId;
        }
        String pageInfo = "";
        // Page and size are appended only when positive, so null or zero leaves them out of the
        // query. Example: page 2 and size 0 give ?clientId=c&permissionType=t&page=2.
        if (page != null && page > 0) {
            pageInfo = "&page=" + page;
        }
        String sizeInfo = "";
        if (size != null && size > 0) {
            sizeInfo = "&size=" + size;
        }
        HttpHeaders headers = getTokenHeader();
        HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(headers);
        ResponseEntity<ResultDto> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX + PERMISSION_PAGE
                + PERMISSION_TYPE + "?clientId=" + clientId + "&permissionType=" + permissionType + pageInfo + sizeInfo, HttpMethod.GET, httpEntity, ResultDto.class);
        return response.getBody();
    }

	/**
	 * 根据客户端id分页查询权限条目
	 * @param clientId 客户端id
	 * @param page
	 * @param size
	 * @return
	 */
	public ResultDto findPageByClientId(String clientId, Integer page, Integer size) {
		if (StringUtils.isEmpty(clientId)) {
			clientId = this.clientId;
		}
		String pageInfo = "";
		// Same rule as the typed variant: page 3 and size 20 give
		// /permission/page?clientId=c&page=3&size=20.
		if (page != null && page > 0) {
			pageInfo = "&page=" + page;
		}
		String sizeInfo = "";
		if (size != null && size > 0) {
			sizeInfo = "&size=" + size;
		}
		HttpHeaders headers = getTokenHeader();
		HttpEntity<SystemPermissionModel> httpEntity = new HttpEntity<>(headers);
		ResponseEntity<ResultDto> response = restTemplate.exchange(authUrl + PERMISSION_PREFIX + PERMISSION_PAGE
				+ "?clientId=" + clientId + pageInfo + sizeInfo, HttpMethod.GET, httpEntity, ResultDto.class);
		return response.getBody();
	}

	/**
	 * 将权限的id路径展开为按层级编号的资源信息权限列表
	 * @param systemName
	 * @return
	 */
	public List<Map<String, Object>> parseToList(String systemName) {
		List<Map<String, Object>> resultList = new ArrayList<>();

		// Queries the configured clientId field, not an argument; systemName only fills the title
		// of each row.
		ResultDto<List<SystemPermissionModel>> resultDto = this.findByClientId(clientId);

		Set<String> allIdsPath = new HashSet<>();
		// A null result or any code other than 200 yields an empty list.
		if (resultDto != null && resultDto.getCode() == 200) {
			List<SystemPermissionModel> data = resultDto.getData();
			// Indexes permissions by id for label lookup and for the recursive walk; a later
			// duplicate id overwrites an earlier one.
			Map<String, SystemPermissionModel> mapData = new HashMap<>();
			if (data != null) {
				data.forEach(p -> {
					mapData.put(p.getId(), p);
				});
			}
			if (data != null && data.size() > 0) {
				// Collects every id that appears as some record's sub permission; a record whose
				// id is absent from this set counts as a root.
				Set<String> sub_id_collect = data.stream().filter(p -> p.getSubPermissions() != null && !p.getSubPermissions().isEmpty())
						.flatMap(p -> p.getSubPermissions().stream()).collect(Collectors.toSet());
				Set<SystemPermissionModel> root_collect = data.stream().filter(p -> !sub_id_collect.contains(p.getId()))
						.collect(Collectors.toSet());

				if (root_collect != null && root_collect.size() > 0) {
					root_collect.forEach(root -> {
						StringBuffer idStr = new StringBuffer();
						idStr.append(root.getId());
						// Each root starts its own path string, and findIdPath extends it to every
						// end point it reaches.
						List<String> idPath = findIdPath(idStr, root, mapData);
						// Paths are gathered in a set, so identical paths appear once, and the row
						// order follows the set's iteration rather than the data order.
						allIdsPath.addAll(idPath);
					});
				}
			}

			allIdsPath.forEach(id -> {
				// A path with no comma is a root without sub permissions, so it becomes a row with
				// only key 1.
				if (!id.contains(",")) {
					Map<String, Object> info = new HashMap<>();
					info.put("title", systemName);
					SystemPermissionModel systemPermissionModel = mapData.get(id);
					if (systemPermissionModel != null) {
						PermissionDto permissionDto = new PermissionDto();
						permissionDto.setId(id);
						permissionDto.setLabel(systemPermissionModel.getPermissionName());
						info.put("1", permissionDto);
					} else {
						PermissionDto permissionDto = new PermissionDto();
						permissionDto.setId(id);
						permissionDto.setLabel(id);
						info.put("1", permissionDto);
					}
					resultList.add(info);
				} else {
					Map<String, Object> info = new HashMap<>();
					info.put("title", systemName);
					// Position i in the path becomes key i+1. Example: path A,B,C gives keys 1, 2
					// and 3 for A, B and C, labelled with their permission names.
					String[] split = id.split(",");
					for(int i = 0; i < split.length; i++) {
						SystemPermissionModel systemPermissionModel = mapData.get(split[i]);
						if (systemPermissionModel != null) {
							PermissionDto permissionDto = new PermissionDto();
							permissionDto.setId(split[i]);
							permissionDto.setLabel(systemPermissionModel.getPermissionName());
							info.put("" + (i + 1), permissionDto);
						} else {
							// An id with no record, such as a sub permission pointing at a missing
							// entry, uses the id itself as its label.
							PermissionDto permissionDto = new PermissionDto();
							permissionDto.setId(split[i]);
							permissionDto.setLabel(split[i]);
							info.put("" + (i + 1), permissionDto);
						}
					}
					resultList.add(info);
				}
			});
		}
		return resultList;
	}

	/**
	 * 递归查找权限id的操作路径
	 * @param sb 拼接的id字符串
	 * @param root 根级结点
	 * @param mapData {key=权限id, value=权限详细信息}
	 * @return
	 */
	private List<String> findIdPath(StringBuffer sb, SystemPermissionModel root, Map<String, SystemPermissionModel> mapData) {
	    // Depth-first walk. For each sub id, ",subId" is appended to the current path. If that sub
	    // record exists and has its own sub permissions, the walk continues from it; otherwise the
	    // extended path is final.
	    List<String> ids = new ArrayList<>();

		Set<String> subPermissions = root.getSubPermissions();
		if (subPermissions != null && subPermissions.size() > 0) {
			subPermissions.forEach(path -> {
				StringBuffer stringBuffer = new StringBuffer();
				// A new buffer per branch, so sibling branches share the prefix but never each
				// other's suffix.
				stringBuffer.append(sb);
				stringBuffer.append("," + path);

				// Example: root A with subs B and C, where B has sub D and C has none, yields
				// A,B,D and A,C.
				if (mapData.containsKey(path) && mapData.get(path) != null && mapData.get(path).getSubPermissions() != null && mapData.get(path).getSubPermissions().size() > 0) {
					List<String> idPath = findIdPath(stringBuffer, mapData.get(path), mapData);
					ids.addAll(idPath);
				} else {
					ids.add(stringBuffer.toString());
				}
			});
		} else {
		    // Reached only for a root with no sub permissions, because recursion happens only on
		    // nodes that have some; the root alone is the path.
		    ids.add(sb.toString());
        }
		return ids;
	}

	/**
	 * 构造层级结构的权限数据结构
	 * @return
	 */
	public List<PermissionDto> findPermissionTree() {
		List<PermissionDto> result = new ArrayList<>();
		// Same fetch and root selection as parseToList; each root becomes a top-level node
		// labelled with its permission name.
		ResultDto<List<SystemPermissionModel>> resultDto = this.findByClientId(clientId);
		if (resultDto != null && resultDto.getCode() == 200) {
			List<SystemPermissionModel> data = resultDto.getData();
			if (data != null && data.size() > 0) {
				Set<String> sub_id_collect = data.stream().filter(p -> p.getSubPermissions() != null && !p.getSubPermissions().isEmpty())
						.flatMap(p -> p.getSubPermissions().stream()).collect(Collectors.toSet());
				Set<SystemPermissionModel> root_collect = data.stream().filter(p -> !sub_id_collect.contains(p.getId()))
						.collect(Collectors.toSet());
				root_collect.forEach(root -> {
					PermissionDto permissionDto = new PermissionDto();
					permissionDto.setLabel(root.getPermissionName());
					permissionDto.setId(root.getId());
					// Children are built recursively from the root's sub-permission ids.
					permissionDto.setChildren(getChildren(data, root.getSubPermissions()));
					result.add(permissionDto);
				});
			}
		}
		return result;
	}

	/**
	 * 递归构造层级结构
	 * @param data 待构造数据集合
	 * @param subIds 子集id
	 * @return
	 */
	private Set<PermissionDto> getChildren(List<SystemPermissionModel> data, Set<String> subIds) {
		// Returns an empty set for null or empty subIds, which ends the recursion at leaves.
		Set<PermissionDto> childern = new HashSet<>();
		if (subIds != null && subIds.size() > 0) {
			// Scans the whole list at each level and keeps the records whose id is among subIds.
			// Sub ids with no matching record are dropped here, whereas parseToList keeps them
			// with the id as label.
			data.forEach(p -> {
				if (subIds.contains(p.getId())) {
					PermissionDto permissionDto = new PermissionDto();
					permissionDto.setId(p.getId());
					permissionDto.setLabel(p.getPermissionName());
					permissionDto.setChildren(getChildren(data, p.getSubPermissions()));
					childern.add(permissionDto);
				}
			});
		}
		return childern;
	}
}
